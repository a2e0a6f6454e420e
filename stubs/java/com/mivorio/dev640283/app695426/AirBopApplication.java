package com.mivorio.dev640283.app695426;

import android.app.Application;

/**
 * Stand-in for the push-messaging SDK's base Application. The SDK is not part of this build, so
 * this registers for nothing and sends nothing; it only lets MivorioApplication start.
 */
public class AirBopApplication extends Application {
}
