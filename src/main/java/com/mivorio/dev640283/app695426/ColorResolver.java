package com.mivorio.dev640283.app695426;

import android.content.Context;

/**
 * The app's default colour and the label shown with it.
 */
public final class ColorResolver {
    private ColorResolver() {
    }

    /**
     * The theme's primary colour.
     */
    public static int resolve(Context context) {
        return ThemeUtils.resolveColor(context, R.attr.colorPrimary);
    }

    /**
     * The name the app shows in that colour: its label.
     */
    public static String getLabel(Context context, int color) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
