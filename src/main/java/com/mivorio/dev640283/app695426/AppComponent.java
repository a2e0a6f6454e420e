package com.mivorio.dev640283.app695426;

/**
 * App-wide component, created once when the application starts.
 */
final class AppComponent {
    static final class Holder {
        static final AppComponent INSTANCE = new AppComponent();
    }
}
