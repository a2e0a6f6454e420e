package com.mivorio.dev640283.app695426;

/**
 * When an interstitial's pending action runs.
 */
final class InterstitialState {
    static final int BEFORE_SHOW = 0;
    static final int AFTER_SHOW = 1;
    static final int ON_FINISH = 2;
    static final int ON_DISMISS = 3;
}
