package com.mivorio.dev640283.app695426;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.concurrent.Callable;

/**
 * Plays Android's part for the tests: binds screens to a real AudioService, runs the services
 * the app starts, and lets MediaPlayer "play" every source for a few seconds. Also holds the
 * helpers the screen tests share.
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

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks a view of the screen and runs what the click started. */
    void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        run();
    }

    static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    static String text(Activity screen, int id) {
        return text(screen.findViewById(id));
    }

    static String text(Dialog dialog, int id) {
        return text(dialog.findViewById(id));
    }

    /** Where the audio screens keep their shuffle and repeat modes. */
    static SharedPreferences modes(Context context) {
        return context.getSharedPreferences("com.mivorio.dev640283.app695426.AudioActivity", Context.MODE_PRIVATE);
    }

    static RecyclerView list(Activity screen) {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    /** A row's view: the list must show the row already (else see scrolledRow). */
    static View row(Activity screen, int index) {
        return list(screen).findViewHolderForAdapterPosition(index).itemView;
    }

    /** Scrolls the list to a row first: a longer list binds only the rows it shows. */
    static View scrolledRow(Activity screen, int index) {
        list(screen).scrollToPosition(index);
        idle();
        return row(screen, index);
    }

    static String rowTitle(Activity screen, int index) {
        return text(row(screen, index).findViewById(R.id.row_title));
    }

    /** The position of the first list item with this uri, or -1. */
    static int indexOf(Activity screen, String uri) {
        PlaylistAdapter adapter = (PlaylistAdapter) list(screen).getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (uri.equals(adapter.getItem(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Whether the refresh item shows its spinner (an expandable screen's feed is being expanded). */
    static boolean spinning(Activity screen) {
        return MenuItemCompat.isActionViewExpanded(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh));
    }

    /** An expandable screen's saved playlist file. */
    static Playlist.PlaylistFile saved(Context context, String file) throws Exception {
        Playlist.PlaylistFile saved = new Playlist.PlaylistFile();
        saved.load(context, file);
        return saved;
    }

    /** Makes the saved list the given number of days old. */
    static void age(Context context, String file, int days) throws Exception {
        Playlist playlist = saved(context, file).toPlaylist(context);
        playlist.timestamp -= days * 86400000L;
        new Playlist.PlaylistFile(playlist).save(context, file);
    }

    /** Long-presses a row and picks "Track info" from its context menu. */
    static void pickTrackInfo(Activity screen, View row) {
        row.performLongClick();
        idle();
        ListView menu = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (screen.getString(R.string.audio_context_menu_track_info).equals(menu.getAdapter().getItem(i).toString())) {
                menu.performItemClick(null, i, i);
            }
        }
    }

    /**
     * Runs a request for a track's info (say, pickTrackInfo) and waits until the screen shows the
     * info dialog, as showing tells.
     */
    static AlertDialog trackInfo(Activity screen, Runnable request, Callable<Boolean> showing) throws Exception {
        // Robolectric's showDialog prepares a dialog only when it creates it; Android prepares it each time.
        screen.removeDialog(2);
        request.run();
        idleUntil(showing);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Presses OK: the dialog delivers the click through its handler (the screen then clears showingTrackInfo). */
    static void close(Dialog info) {
        ((AlertDialog) info).getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
    }
}
