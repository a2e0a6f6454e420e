/*
 * Base for interstitial ad helpers that holds back a caller's action until a point chosen by the
 * subclass's getState. showInterstitial stores the action. It runs the action before showing under
 * BEFORE_SHOW, right after the show attempt under AFTER_SHOW or when showing fails, and otherwise
 * leaves it for finish (ON_FINISH or ON_DISMISS) or dismiss (ON_DISMISS only). Each of these paths
 * notifies AdManager.onInterstitialHandled. Static state shared by all helpers holds the player's
 * current item, which a receiver of player state broadcasts fills in.
 */
package com.mivorio.dev640283.app695426;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {
    /**
     * Filled by AudioServiceReceiver only while awaitingCurrentItem is set.
     */
    static AudioItem currentItem;
    /**
     * The receiver clears this after the next Paused broadcast stores the item.
     */
    static boolean awaitingCurrentItem;
    static boolean audioPaused;

    private static AudioServiceReceiver receiver;
    static Context appContext;

    boolean enabled = true;
    /**
     * Action held until the state-dependent moment; runPendingAction clears it after running, so a
     * later path finds nothing left to run.
     */
    private Runnable pendingAction;

    abstract protected int getState();

    protected abstract boolean canShow(Activity activity);

    protected abstract boolean isLoaded();

    protected abstract boolean tryShow(Activity activity);

    protected void onPrepare(Activity activity) {
    }

    /**
     * Subclasses call this when the ad ends; under ON_FINISH or ON_DISMISS it runs the pending
     * action.
     */
    protected final void finish() {
        if ((getState() == InterstitialState.ON_FINISH) ||
                (getState() == InterstitialState.ON_DISMISS)) {
            runPendingAction();
        }
        AdManager.onInterstitialHandled();
    }

    protected final void dismiss() {
        if (getState() == InterstitialState.ON_DISMISS) {
            runPendingAction();
        }
        AdManager.onInterstitialHandled();
    }

    /**
     * Registers one shared receiver; repeat calls do nothing until unregisterStateReceiver clears
     * it.
     */
    static void registerStateReceiver(Context context) {
        if (receiver == null) {
            IntentFilter mIntentFilter = new IntentFilter("com.mivorio.dev640283.app695426.broadcast.STATE_CHANGED");
            mIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            receiver = new AudioServiceReceiver();
            context.registerReceiver(receiver, mIntentFilter);
        }
    }

    static void unregisterStateReceiver(Context context) {
        if (receiver != null) {
            try {
                context.unregisterReceiver(receiver);
            } catch (java.lang.IllegalArgumentException e) {
                new StringBuilder("IllegalArgumentException calling unRegisterReceiver: ").append(e.getMessage());
                e.printStackTrace();
            }
            // Cleared even when unregistering threw, so the next register call creates a fresh
            // receiver.
            receiver = null;
        }
    }

    //region Show interstitials
    private void runPendingAction() {
        if (this.pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
    }
    public final boolean showInterstitial(Activity activity, Runnable pendingAction) {
        this.pendingAction = pendingAction;
        if (getState() == InterstitialState.BEFORE_SHOW) {
            runPendingAction();
            AdManager.onInterstitialHandled();
        }

        boolean showing = tryShow(activity);
        // A failed show runs the action at once, e.g. under ON_FINISH with tryShow returning false
        // the action runs here rather than in finish.
        if (!showing || (getState() == InterstitialState.AFTER_SHOW))
        {
            runPendingAction();
            AdManager.onInterstitialHandled();
        }

        return showing;
    }

    public static class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent receivedIntent) {
            if (receivedIntent == null) return;
            if ("com.mivorio.dev640283.app695426.broadcast.STATE_CHANGED".equals(receivedIntent.getAction())) {
                String stateName = receivedIntent.getStringExtra("com.mivorio.dev640283.app695426.extra.STATE");
                // The STATE extra must name a PlayerState constant, since valueOf throws
                // otherwise; only Paused is acted on.
                switch (AudioService.PlayerState.valueOf(stateName)) {
                    case Paused:
                        if (awaitingCurrentItem) {
                            currentItem = receivedIntent.getParcelableExtra("com.mivorio.dev640283.app695426.extra.CURRENT_ITEM");
                            awaitingCurrentItem = false;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
