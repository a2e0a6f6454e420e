package com.mivorio.dev640283.app695426;

/**
 * Attribute sets of the app's custom views.
 */
final class AppResources {
    static final class styleable {
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
