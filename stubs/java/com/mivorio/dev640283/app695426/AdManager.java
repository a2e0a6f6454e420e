package com.mivorio.dev640283.app695426;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network glue. The ad network is not part of this build: these are the calls
 * the app makes, and none of them shows or loads an ad.
 */
public final class AdManager {
    private AdManager() {
    }

    public static void initialize() {
    }

    public static void attach(Activity activity, LinearLayout adLayout) {
    }

    public static void resume() {
    }

    public static void onInterstitialHandled() {
    }
}
