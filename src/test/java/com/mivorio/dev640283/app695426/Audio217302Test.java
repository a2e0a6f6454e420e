/*
 * Tests the expandable Audio217302 screen and its playlist manager service: a first launch expands
 * a feed from the local server under a refresh spinner, saves the list to FILE and starts playing;
 * later launches load the file while it is under a day old and expand again once it is older;
 * refresh, an unreachable feed, playback, track info and the manager's status broadcasts for load,
 * expand and cancel. Unlike the other screen test, each test calls launch() itself, so it can
 * arrange files or stop the server before the screen exists. host.runNext() runs one started
 * service at a time, letting a test look at the state between steps.
 */
package com.mivorio.dev640283.app695426;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;

import localserver.LocalAudioServer;

/** The expandable screen: its feed is expanded by its playlist manager, saved and loaded again. */
@RunWith(RobolectricTestRunner.class)
public class Audio217302Test {
    /**
     * The file in the app's files directory where the manager keeps the expanded list.
     */
    private static final String FILE = "Audio217302_playlist.json";
    /**
     * Shared prefix of the manager's actions and extras and of the audio screens' preference file
     * name.
     */
    private static final String PREFIX = "com.mivorio.dev640283.app695426.";
    /**
     * An episode the expansion adds: it is found past row 0 and makes 4 rows where the unexpanded
     * list has 3.
     */
    private static final String EPISODE = "http://127.0.0.1:46217/audio/tone.mp3";
    private AppHost host;
    private ActivityController<Audio217302> controller;
    private Audio217302 screen;

    @BeforeClass
    public static void startServer() {
        LocalAudioServer.start();
    }

    @Before
    public void setUp() {
        // Only the host is set up here; each test launches the screen when it is ready.
        host = new AppHost();
    }

    private void launch() {
        controller = Robolectric.buildActivity(Audio217302.class).setup();
        screen = controller.get();
    }

    @Test
    public void aFirstLaunchExpandsTheFeedWithTheSpinnerAndSavesIt() {
        launch();
        // The first started service is the manager; after running only it the spinner still shows
        // and the status is NOT_FOUND, as no saved file exists yet, and the expansion finishes in
        // the run that follows.
        assertEquals(Audio217302_PlaylistManager.class.getName(), host.runNext().getComponent().getClassName());
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        assertTrue(MenuItemCompat.isActionViewExpanded(refresh));
        assertEquals(PlaylistStatus.NOT_FOUND, Audio217302_PlaylistManager.getStatus(screen));
        host.run();
        assertFalse(MenuItemCompat.isActionViewExpanded(refresh));
        assertEquals(4, AppHost.list(screen).getAdapter().getItemCount());
        assertTrue(AppHost.indexOf(screen, EPISODE) > 0);
        assertTrue(new File(screen.getFilesDir(), FILE).exists());
        assertEquals(PlaylistStatus.SAVED, Audio217302_PlaylistManager.getStatus(screen));
        // The first track plays by itself once the list is there.
        assertTrue(host.audioService.isPlaying());
        assertEquals("Morning Chime", host.audioService.getCurrentItem().title);
    }

    @Test
    public void aLaterLaunchLoadsTheSavedListWithinADayAndExpandsAnOlderOneAgain() throws Exception {
        launch();
        host.run();
        // The screen is destroyed and the remaining service starts are run, so nothing from the
        // first launch is pending when the next one begins.
        controller.pause().stop().destroy();
        host.run();
        // Within a day the list comes from the file: no feed is fetched, even with the server down.
        LocalAudioServer.start().stop();
        // The server is down while this launch runs, so 4 rows and SAVED can only come from the
        // file.
        try {
            launch();
            host.run();
            assertEquals(4, AppHost.list(screen).getAdapter().getItemCount());
            assertEquals(PlaylistStatus.SAVED, Audio217302_PlaylistManager.getStatus(screen));
        } finally {
            LocalAudioServer.start();
        }
        controller.pause().stop().destroy();
        host.run();
        // Ages the file by 2 * 86400000 ms, past the one-day limit, so the next launch's load
        // reports STALE after one manager run and the rest of the run expands and saves again,
        // leaving a timestamp from the last minute.
        AppHost.age(host.app, FILE, 2);
        launch();
        host.runNext();
        assertEquals(PlaylistStatus.STALE, Audio217302_PlaylistManager.getStatus(screen));
        host.run();
        assertEquals(4, AppHost.list(screen).getAdapter().getItemCount());
        assertTrue(AppHost.saved(host.app, FILE).timestamp > System.currentTimeMillis() - 60000);
    }

    @Test
    public void refreshFromTheMenuExpandsAgain() throws Exception {
        launch();
        host.run();
        long first = AppHost.saved(host.app, FILE).timestamp;
        // Waits a few milliseconds so the refreshed timestamp can be strictly greater than the
        // first.
        Thread.sleep(5);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        host.run();
        assertEquals(PlaylistStatus.SAVED, Audio217302_PlaylistManager.getStatus(screen));
        assertTrue(AppHost.saved(host.app, FILE).timestamp > first);
    }

    @Test
    public void anUnreachableFeedLeavesTheScreenUsable() {
        // With the server stopped the expansion fails: status ERROR_EXPANDING, the spinner
        // collapses and the screen still answers its menu; a refresh after the server restarts
        // gives the 4 rows.
        LocalAudioServer.start().stop();
        try {
            launch();
            host.run();
        } finally {
            LocalAudioServer.start();
        }
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio217302_PlaylistManager.getStatus(screen));
        assertFalse(MenuItemCompat.isActionViewExpanded(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh)));
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        shadowOf(screen).clickMenuItem(R.id.refresh);
        host.run();
        assertEquals(4, AppHost.list(screen).getAdapter().getItemCount());
    }

    @Test
    public void playbackControlsOnTheExpandedList() {
        launch();
        host.run();
        // The episode row may lie outside the shown rows, so the list is scrolled to it before the
        // click.
        AppHost.scrolledRow(screen, AppHost.indexOf(screen, EPISODE)).performClick();
        host.run();
        assertEquals(EPISODE, host.audioService.getCurrentItem().uri);
        host.click(screen, R.id.pause);
        assertTrue(host.audioService.isPaused());
        host.click(screen, R.id.next);
        assertTrue(host.audioService.isPlaying());
        // One tap sets ONE_TRACK; after a full track length of 4000 ms the service is still
        // playing.
        host.click(screen, R.id.indicator_repeat);
        assertEquals("ONE_TRACK", screen.getSharedPreferences(PREFIX + "AudioActivity", Context.MODE_PRIVATE)
                .getString("REPEAT_MODE", null));
        ShadowLooper.idleMainLooper(AppHost.TRACK_MS, TimeUnit.MILLISECONDS);
        assertTrue(host.audioService.isPlaying());
        shadowOf(screen).clickMenuItem(R.id.stop);
        host.run();
        assertTrue(host.audioService.isStopped());
    }

    @Test
    public void trackInfoShowsTheEpisodesTags() throws Exception {
        launch();
        host.run();
        // The key is built with DataSource.toDataSource, the form the retriever shadow looks up.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(EPISODE),
                android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio Lab");
        // Removes dialog 2 so the info dialog is prepared anew when shown, as AppHost.trackInfo
        // does.
        screen.removeDialog(2);
        AppHost.scrolledRow(screen, AppHost.indexOf(screen, EPISODE)).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        android.widget.ListView menu = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Clicks menu position 0 rather than searching by label as pickTrackInfo does, so "Track
        // info" is taken to be the first entry.
        menu.performItemClick(null, 0, 0);
        AppHost.idleUntil(() -> screen.showingTrackInfo);
        AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Mivorio Lab", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
        // Only the artist was registered, so the album line is hidden.
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
    }

    @Test
    public void managerStatusRules() throws Exception {
        Context context = host.app;
        // Not found, then fresh, stale and unreadable files.
        assertEquals("NOT_FOUND", load(0).getStringExtra(PREFIX + "PlaylistManager.extra.STATUS"));
        Playlist playlist = new Playlist.Builder(context).addTracks(context, R.array.Audio217298_track_files,
                R.array.Audio217298_track_titles, R.array.Audio217298_track_descriptions,
                R.array.Audio217298_track_types).build();
        new Playlist.PlaylistFile(playlist).save(context, FILE);
        // A file saved just now, loaded with a one-day max age, gives PLAYLIST_LOADED, status
        // FRESH and the 3 tracks built from the Audio217298 arrays.
        assertEquals(PREFIX + "Audio217302.PlaylistManager.broadcast.PLAYLIST_LOADED", load(86400000L).getAction());
        assertEquals(PlaylistStatus.FRESH, Audio217302_PlaylistManager.getStatus(host.app));
        assertEquals(3, Audio217302_PlaylistManager.getCurrentPlaylist().size());
        AppHost.age(host.app, FILE, 2);
        // Two days old against a one-day limit gives STALE, while a max age of 0 still loads the
        // same file, so 0 applies no age limit.
        assertEquals("STALE", load(86400000L).getStringExtra(PREFIX + "PlaylistManager.extra.STATUS"));
        assertEquals(PREFIX + "Audio217302.PlaylistManager.broadcast.PLAYLIST_LOADED", load(0).getAction());
        new File(context.getFilesDir(), FILE).delete();
        // The file is replaced with text that is not valid JSON, and the load reports
        // ERROR_LOADING.
        context.openFileOutput(FILE, Context.MODE_PRIVATE).write("{not json".getBytes());
        assertEquals("ERROR_LOADING", load(0).getStringExtra(PREFIX + "PlaylistManager.extra.STATUS"));

        // Expanding with no playlist handed over, and a cancelled manager.
        Audio217302_PlaylistManager.setCurrentPlaylist(null);
        // With no current playlist handed over, an EXPAND reports ERROR_EXPANDING.
        assertEquals("ERROR_EXPANDING", send(new Intent(PREFIX + "Audio217302.PlaylistManager.action.EXPAND"))
                .getStringExtra(PREFIX + "PlaylistManager.extra.STATUS"));
        // The manager is built by hand so CANCEL and the later intents reach the same instance;
        // AppHost.start would build a new service each time, and onHandleIntent is called through
        // reflection to stay on this instance.
        Audio217302_PlaylistManager manager = Robolectric.buildService(Audio217302_PlaylistManager.class).create().get();
        manager.onStartCommand(new Intent(PREFIX + "Audio217302.PlaylistManager.action.CANCEL"), 0, 1);
        Intent cancelled = managerIntent(PREFIX + "Audio217302.PlaylistManager.action.LOAD").putExtra(
                PREFIX + "PlaylistManager.extra.FILENAME", FILE);
        java.lang.reflect.Method handle = Audio217302_PlaylistManager.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(manager, cancelled);
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio217302_PlaylistManager.getStatus(host.app));
        // A cancelled expansion is reported once.
        Audio217302_PlaylistManager.setCurrentPlaylist(playlist);
        // Counts broadcasts first, so the assert can check that the EXPAND on a cancelled manager
        // adds exactly one.
        int sent = shadowOf(host.app).getBroadcastIntents().size();
        handle.invoke(manager, managerIntent(PREFIX + "Audio217302.PlaylistManager.action.EXPAND"));
        assertEquals(sent + 1, shadowOf(host.app).getBroadcastIntents().size());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio217302_PlaylistManager.getStatus(host.app));
    }

    /**
     * A LOAD of FILE, with maxAge in milliseconds passed as the age limit.
     */
    private Intent load(long maxAge) {
        return send(new Intent(PREFIX + "Audio217302.PlaylistManager.action.LOAD")
                .putExtra(PREFIX + "PlaylistManager.extra.FILENAME", FILE)
                .putExtra(PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge));
    }

    /** Runs one intent through the manager and returns the last broadcast it sent. */
    private Intent send(Intent intent) {
        // The action and extras are copied onto an intent aimed at the manager class; if the
        // manager sends nothing, the result is whatever broadcast came last, and an empty list
        // throws.
        host.start(managerIntent(intent.getAction()).putExtras(intent));
        List<Intent> sent = shadowOf(host.app).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    private Intent managerIntent(String action) {
        // The explicit class gives the intent a component, which AppHost.start needs to find the
        // service type.
        return new Intent(action).setClass(host.app, Audio217302_PlaylistManager.class);
    }
}
