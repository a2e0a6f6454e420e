package com.mivorio.dev640283.app695426;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.concurrent.Callable;

/**
 * Plays Android's part for the tests: binds screens to a real AudioService, runs the services
 * the app starts, and lets MediaPlayer "play" every source for a few seconds.
 */
final class AppHost {
    static final int TRACK_MS = 4000;

    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audioService;
    private int startId;

    AppHost() {
        ShadowMediaPlayer.resetStaticState();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
        audioService = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audioService.onBind(null));
    }

    /** Makes MediaPlayer fail to open the given source. */
    static void failToOpen(String uri) {
        ShadowMediaPlayer.addException(DataSource.toDataSource(uri), new java.io.IOException("unreachable"));
    }

    /**
     * Runs the main looper and every service the app started, until nothing is left to do.
     */
    void run() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            start(intent);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Runs the next service the app started, if any, and then the main looper. */
    Intent runNext() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(app).getNextStartedService();
        if (intent != null) {
            start(intent);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return intent;
    }

    @SuppressWarnings("unchecked")
    void start(Intent intent) {
        try {
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            if (type == AudioService.class) {
                audioService.onStartCommand(intent, 0, ++startId);
            } else if (IntentService.class.isAssignableFrom(type)) {
                Robolectric.buildIntentService((Class<? extends IntentService>) type, intent).create().handleIntent().destroy();
            } else {
                Robolectric.buildService(type, intent).create().startCommand(0, ++startId);
            }
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper until the condition holds: background tasks post their results to it. */
    static void idleUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
