/*
 * Robolectric tests of Audio217305, whose playlist comes from Audio217305_PlaylistManager: the
 * manager expands a feed and saves the result as FILE in the app's files directory. The feed rows
 * here are an asset, the live stream at row 1 and episodes found by URI. Unlike the other screens'
 * tests, setUp only creates the host. launch() builds the screen without running the host, so a
 * test can step through startup with runNext and check the spinner and the list status. open()
 * builds the screen and then runs the host to the end. The remaining tests repeat the player
 * checks (transport, seek bar, state display, kept modes, track info, saved position) against this
 * feed-based list.
 */
package com.mivorio.dev640283.app695426;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.concurrent.TimeUnit;

import localserver.LocalAudioServer;

/** The expandable screen Audio217305: an asset, the live stream and the feed's episodes. */
@RunWith(RobolectricTestRunner.class)
public class Audio217305Test {
    /**
     * Name of the saved list in the files directory; tests check that it exists, age it, and read
     * its timestamp.
     */
    private static final String FILE = "Audio217305_playlist.json";
    /**
     * A feed episode; its row index depends on the expanded list, so tests look it up with indexOf
     * instead of using a fixed position.
     */
    private static final String EPISODE = "http://127.0.0.1:46217/audio/tone.mp3";
    private AppHost host;
    private ActivityController<Audio217305> controller;
    private Audio217305 screen;

    @BeforeClass
    public static void startServer() {
        LocalAudioServer.start();
    }

    @Before
    public void setUp() {
        host = new AppHost();
    }

    /**
     * Builds and sets up the screen only; pending host work is left for the test to run.
     */
    private void launch() {
        controller = Robolectric.buildActivity(Audio217305.class).setup();
        screen = controller.get();
    }

    private void open() {
        launch();
        host.run();
    }

    @Test
    public void aFirstLaunchExpandsTheFeedWithTheSpinnerShowsItAndPlaysTheFirstTrack() {
        launch();
        // The first thing the host handles after launch targets the playlist manager component.
        assertEquals(Audio217305_PlaylistManager.class.getName(), host.runNext().getComponent().getClassName());
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        // While the manager's work is pending, the refresh action view stays expanded and works as
        // the spinner.
        assertTrue(MenuItemCompat.isActionViewExpanded(refresh));
        host.run();
        assertFalse(MenuItemCompat.isActionViewExpanded(refresh));
        // After the host runs, the spinner collapses, the list has four rows with the live stream
        // at row 1, FILE exists, the status is SAVED and the first track plays.
        assertEquals(4, AppHost.list(screen).getAdapter().getItemCount());
        assertEquals("Night Desk Live", rowTitle(1));
        assertTrue(new File(screen.getFilesDir(), FILE).exists());
        assertEquals(PlaylistStatus.SAVED, Audio217305_PlaylistManager.getStatus(screen));
        assertTrue(host.audioService.isPlaying());
        assertEquals("Evening Chime", AppHost.text(screen, R.id.track_title));
    }

    @Test
    public void aLaterLaunchLoadsTheSavedListWithinADayAndExpandsAnOlderOneAgain() throws Exception {
        open();
        controller.pause().stop().destroy();
        host.run();
        launch();
        // A second launch within a day runs only the manager step before the status is read, and
        // that status is FRESH.
        host.runNext();
        assertEquals(PlaylistStatus.FRESH, Audio217305_PlaylistManager.getStatus(screen));
        host.run();
        assertEquals(4, AppHost.list(screen).getAdapter().getItemCount());
        controller.pause().stop().destroy();
        host.run();
        // Ages the saved file so the next launch finds it STALE; the list is expanded again and
        // its saved timestamp falls within the last 60000 ms.
        AppHost.age(host.app, FILE, 2);
        launch();
        host.runNext();
        assertEquals(PlaylistStatus.STALE, Audio217305_PlaylistManager.getStatus(screen));
        host.run();
        assertEquals(4, AppHost.list(screen).getAdapter().getItemCount());
        assertTrue(AppHost.saved(host.app, FILE).timestamp > System.currentTimeMillis() - 60000);
    }

    @Test
    public void anUnreachableFeedLeavesTheScreenUsableAndRefreshFromTheMenuExpandsIt() {
        // With the server down during launch, the status becomes ERROR_EXPANDING and the spinner
        // collapses; after the restart, refresh from the menu expands the four rows.
        LocalAudioServer.start().stop();
        try {
            launch();
            host.run();
        } finally {
            LocalAudioServer.start();
        }
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio217305_PlaylistManager.getStatus(screen));
        assertFalse(MenuItemCompat.isActionViewExpanded(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh)));
        shadowOf(screen).clickMenuItem(R.id.refresh);
        host.run();
        assertEquals(4, AppHost.list(screen).getAdapter().getItemCount());
    }

    @Test
    public void aTappedRowPlaysAndTheTransportButtonsAndMenuStopWork() {
        open();
        int episode = AppHost.indexOf(screen, EPISODE);
        // Uses scrolledRow because the episode row may be off screen.
        AppHost.scrolledRow(screen, episode).performClick();
        host.run();
        assertEquals(EPISODE, host.audioService.getCurrentItem().uri);
        host.click(screen, R.id.pause);
        assertTrue(host.audioService.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        host.click(screen, R.id.play);
        assertTrue(host.audioService.isPlaying());
        host.click(screen, R.id.prev);
        // prev goes to the row just before the episode, and next comes back to the episode.
        assertEquals(episode - 1, host.audioService.getPlaylist().getCurrentIndex());
        host.click(screen, R.id.next);
        assertEquals(EPISODE, host.audioService.getCurrentItem().uri);
        shadowOf(screen).clickMenuItem(R.id.stop);
        host.run();
        assertTrue(host.audioService.isStopped());
        assertEquals("", AppHost.text(screen, R.id.track_title));
    }

    @Test
    public void seekBarFollowsPlaybackAndDraggingSeeks() {
        open();
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals("0:04", AppHost.text(screen, R.id.time_total));
        // One second of looper time puts the progress at about 1000 ms, within a delta of 100.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(1000, seekBar.getProgress(), 100);
        assertEquals("0:01", AppHost.text(screen, R.id.time_current));
        // Passing fromUser true makes the screen seek the service to 3000 ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        host.run();
        assertEquals(3000, host.audioService.getPosition());
        assertEquals("0:03", AppHost.text(screen, R.id.time_current));
    }

    @Test
    public void controlsShowTheServiceState() {
        // A 500 ms preparation delay keeps the first track in Preparing right after open, with the
        // time at 0:00; the pause button is visible after 500 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(AppHost.TRACK_MS, 500));
        open();
        assertEquals(AudioService.PlayerState.Preparing, host.audioService.getState());
        assertEquals("Evening Chime", AppHost.text(screen, R.id.track_title));
        assertEquals("0:00", AppHost.text(screen, R.id.time_current));
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        TextView current = (TextView) screen.findViewById(R.id.time_current);
        // While paused, time_current blinks, so two reads 500 ms apart differ.
        host.click(screen, R.id.pause);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        int blink = current.getVisibility();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertTrue(blink != current.getVisibility());

        // When the episode fails to open, the service ends stopped and the title shows
        // unable_to_play with the episode's name.
        AppHost.failToOpen(EPISODE);
        AppHost.scrolledRow(screen, AppHost.indexOf(screen, EPISODE)).performClick();
        host.run();
        assertTrue(host.audioService.isStopped());
        assertEquals(screen.getString(R.string.unable_to_play, "Test Tone"), AppHost.text(screen, R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatFromIndicatorsAndMenuAreKept() {
        open();
        host.click(screen, R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", AppHost.modes(screen).getString("PLAYLIST_MODE", null));
        // On this screen one tap on the repeat indicator gives ONE_TRACK; the all-tracks menu item
        // then writes ALL_TRACKS.
        host.click(screen, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audioService.getRepeatMode());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", AppHost.modes(screen).getString("REPEAT_MODE", null));
        // The saved list loaded by a new screen takes the kept modes.
        host.click(screen, R.id.indicator_shuffle);
        // The reopened screen loads the saved list, and that list should carry SHUFFLE and
        // ALL_TRACKS from the kept modes.
        controller.pause().stop().destroy();
        host.run();
        open();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getPlaylist().shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audioService.getPlaylist().repeatMode);
    }

    @Test
    public void trackInfoForTheAssetAndTheEpisodeShowsItsTags() throws Exception {
        open();
        AlertDialog info = trackInfo(0);
        assertEquals("Evening Chime", AppHost.text(info, R.id.title_text));
        // The asset's dialog shows a description line.
        assertEquals(View.VISIBLE, info.findViewById(R.id.description_text).getVisibility());
        info.getButton(Dialog.BUTTON_POSITIVE).performClick();
        // toDataSource turns the URI into the key that the shadow retriever looks up, so the
        // episode's dialog shows this artist.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(EPISODE),
                android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio Lab");
        info = trackInfo(AppHost.indexOf(screen, EPISODE));
        assertEquals("Test Tone", AppHost.text(info, R.id.title_text));
        assertEquals("Mivorio Lab", AppHost.text(info, R.id.artist_text));
    }

    @Test
    public void trackInfoForTheLiveStreamAndItsFailure() throws Exception {
        open();
        // Row 1 is the live stream: its status starts with the online text and includes the
        // bitrate formatted with 32.
        AlertDialog info = trackInfo(1);
        String status = AppHost.text(info, R.id.shoutcast_text);
        assertTrue(status, status.startsWith(screen.getString(R.string.metadata_status_online)));
        assertTrue(status, status.contains(screen.getString(R.string.metadata_bitrate, 32)));
        info.getButton(Dialog.BUTTON_POSITIVE).performClick();
        // With the server down, the dialog falls back to the title and hides the status; the
        // finally block restarts the server for later tests.
        LocalAudioServer.start().stop();
        try {
            info = trackInfo(1);
            assertEquals("Night Desk Live", AppHost.text(info, R.id.title_text));
            assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        } finally {
            LocalAudioServer.start();
        }
    }

    @Test
    public void goToCurrentTrackAndTheKeptListPosition() {
        open();
        // After open, this menu item gives the no_current_track toast.
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        AppHost.scrolledRow(screen, 1).performClick();
        host.run();
        // Pausing saves the list position; after tapping row 1, currentTrack is 1 and the state is
        // "Playing".
        controller.pause();
        SharedPreferences prefs = screen.getPreferences(Context.MODE_PRIVATE);
        assertEquals(0, prefs.getInt("listIndex", -1));
        assertEquals(1, prefs.getInt("currentTrack", -1));
        assertEquals("Playing", prefs.getString("playerState", null));
    }

    /** Picks "Track info" from a row's long-press menu and waits for the info dialog. */
    private AlertDialog trackInfo(int index) throws Exception {
        // Passes the long-press action and the condition to wait on; the helper's result is the
        // dialog that shows once the screen reports showingTrackInfo.
        return AppHost.trackInfo(screen, () -> AppHost.pickTrackInfo(screen, AppHost.scrolledRow(screen, index)), () -> screen.showingTrackInfo);
    }

    private String rowTitle(int index) {
        // Reads the title view of a row, scrolling to it first.
        return ((TextView) AppHost.scrolledRow(screen, index).findViewById(R.id.row_title)).getText().toString();
    }
}
