package com.mivorio.dev640283.app695426;

/**
 * App-wide service holder, created once when the application starts.
 */
final class AppService {
    static final class Holder {
        static final AppService INSTANCE = new AppService();
    }
}
