/*
 * Drives the Audio217308 activity under Robolectric against a local audio server. It checks how
 * the screen expands its playlist from a feed, saves it, reloads it within a day and expands it
 * again once it is older. It also covers playback, the transport buttons, the seekbar, shuffle and
 * repeat modes, track info dialogs and the kept list position. Each test builds a fresh AppHost
 * and launches through an ActivityController; host.run() then carries the work the launch started
 * through to its end. Tests that need the server down stop it inside try and restart it in
 * finally, so later tests find it running.
 */
package com.mivorio.dev640283.app695426;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.concurrent.TimeUnit;

import localserver.LocalAudioServer;

/** The expandable screen Audio217308: an asset, the live stream and the feed's episodes. */
@RunWith(RobolectricTestRunner.class)
public class Audio217308Test {
    /**
     * Name of the file the expanded list is saved to; the staleness test reads it, backdates its
     * timestamp and writes it back.
     */
    private static final String FILE = "Audio217308_playlist.json";
    /**
     * URI of the tone episode on the local server; it is the key for the row lookup, the shadowed
     * metadata and the forced open failure.
     */
    private static final String EPISODE = "http://127.0.0.1:46217/audio/tone.mp3";
    /** The expanded list: the asset, the live stream, then the feed's bell and tone episodes. */
    private static final int EPISODE_ROW = 3;
    /**
     * Rebuilt before every test; controller and screen are set by launch() and replaced on each
     * relaunch.
     */
    private AppHost host;
    private ActivityController<Audio217308> controller;
    private Audio217308 screen;

    @BeforeClass
    public static void startServer() {
        // Started once for the class; tests that take it down restart it in their finally blocks.
        LocalAudioServer.start();
    }

    @Before
    public void setUp() {
        host = new AppHost();
    }

    private void launch() {
        // setup() takes the activity through create, start and resume, so its options menu exists
        // and the expansion has been started but not run.
        controller = Robolectric.buildActivity(Audio217308.class).setup();
        screen = controller.get();
    }

    private void launchAndExpand() {
        launch();
        // Runs everything the launch queued, so callers see the expanded list and the first track
        // playing.
        host.run();
    }

    @Test
    public void aFirstLaunchExpandsTheFeedWithTheSpinnerAndPlaysTheFirstTrack() {
        launch();
        // Runs only the first queued step and checks that it targets the playlist manager, leaving
        // the expansion unfinished so the spinner can still be seen.
        assertEquals(Audio217308_PlaylistManager.class.getName(), host.runNext().getComponent().getClassName());
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        // While the manager works, the refresh item's action view is expanded as a spinner; after
        // host.run() it collapses.
        assertTrue(MenuItemCompat.isActionViewExpanded(refresh));
        host.run();
        assertFalse(MenuItemCompat.isActionViewExpanded(refresh));
        // Four rows, so EPISODE_ROW 3 is the last index.
        assertEquals(4, AppHost.list(screen).getAdapter().getItemCount());
        assertEquals("Calibration Live", ((TextView) AppHost.scrolledRow(screen, 1).findViewById(R.id.row_title)).getText().toString());
        assertEquals(EPISODE, ((PlaylistAdapter) AppHost.list(screen).getAdapter()).getItem(EPISODE_ROW).uri);
        assertEquals(PlaylistStatus.SAVED, Audio217308_PlaylistManager.getStatus(screen));
        // Nothing was tapped: on a first launch the first row, the asset, starts by itself.
        assertTrue(host.audioService.isPlaying());
        assertEquals("Reference Chime", AppHost.text(screen, R.id.track_title));
    }

    @Test
    public void aLaterLaunchLoadsTheSavedListWithinADayAndExpandsAnOlderOneAgain() throws Exception {
        launchAndExpand();
        // The screen is destroyed and the host run so its teardown finishes before the next
        // launch.
        controller.pause().stop().destroy();
        host.run();
        // With the server down, a launch can only fill the list from FILE, so four rows show that
        // the saved copy was used within the day.
        LocalAudioServer.start().stop();
        try {
            launchAndExpand();
            assertEquals(4, AppHost.list(screen).getAdapter().getItemCount());
        } finally {
            LocalAudioServer.start();
        }
        controller.pause().stop().destroy();
        host.run();
        Playlist old = AppHost.saved(host.app, FILE).toPlaylist(host.app);
        // One day is 86,400,000 ms, so this pushes the timestamp two days back and makes the saved
        // list older than a day; the next launch then finds it STALE.
        old.timestamp -= 2 * 86400000L;
        new Playlist.PlaylistFile(old).save(host.app, FILE);
        launch();
        // After one step the manager has judged the file stale but has not yet fetched the feed
        // again.
        host.runNext();
        assertEquals(PlaylistStatus.STALE, Audio217308_PlaylistManager.getStatus(screen));
        host.run();
        assertEquals(4, AppHost.list(screen).getAdapter().getItemCount());
        // A timestamp from within the last 60,000 ms shows that this expansion rewrote the file
        // rather than leaving the backdated value.
        assertTrue(AppHost.saved(host.app, FILE).timestamp > System.currentTimeMillis() - 60000);
    }

    @Test
    public void anUnreachableFeedLeavesTheScreenUsableAndRefreshFromTheMenuExpandsIt() {
        LocalAudioServer.start().stop();
        try {
            launchAndExpand();
        } finally {
            LocalAudioServer.start();
        }
        // The failed expansion leaves status ERROR_EXPANDING with the spinner collapsed, so the
        // screen is not left waiting.
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio217308_PlaylistManager.getStatus(screen));
        assertFalse(MenuItemCompat.isActionViewExpanded(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh)));
        // With the server back up, the refresh item starts a new expansion that host.run()
        // completes.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        host.run();
        assertEquals(4, AppHost.list(screen).getAdapter().getItemCount());
    }

    @Test
    public void aTappedRowPlaysAndTheTransportButtonsAndMenuStop() {
        launchAndExpand();
        // Tapping the episode row and running the host makes the service play that URI.
        AppHost.scrolledRow(screen, EPISODE_ROW).performClick();
        host.run();
        assertEquals(EPISODE, host.audioService.getCurrentItem().uri);
        host.click(screen, R.id.pause);
        assertTrue(host.audioService.isPaused());
        host.click(screen, R.id.play);
        assertTrue(host.audioService.isPlaying());
        // prev from the tone moves back one row to the bell episode; next then returns to the
        // tone.
        host.click(screen, R.id.prev);
        assertEquals("Evening Bell", host.audioService.getCurrentItem().title);
        host.click(screen, R.id.next);
        assertEquals(EPISODE, host.audioService.getCurrentItem().uri);
        // Stop from the menu leaves the service stopped and the track title empty.
        shadowOf(screen).clickMenuItem(R.id.stop);
        host.run();
        assertTrue(host.audioService.isStopped());
        assertEquals("", AppHost.text(screen, R.id.track_title));
    }

    @Test
    public void seekBarFollowsPlaybackAndDraggingSeeks() {
        launchAndExpand();
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The seekbar's range is the track length, which shows as 0:04 in total.
        assertEquals(AppHost.TRACK_MS, seekBar.getMax());
        assertEquals("0:04", AppHost.text(screen, R.id.time_total));
        // Advancing the main looper by one second moves the shown time to 0:01 through the
        // screen's periodic update.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("0:01", AppHost.text(screen, R.id.time_current));
        // fromUser is true, so the listener treats this as a drag: 3000 ms reaches the service as
        // position 3000 and shows as 0:03.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        host.run();
        assertEquals(3000, host.audioService.getPosition());
        assertEquals("0:03", AppHost.text(screen, R.id.time_current));
    }

    @Test
    public void controlsShowTheServiceState() {
        launchAndExpand();
        TextView current = (TextView) screen.findViewById(R.id.time_current);
        host.click(screen, R.id.pause);
        // While paused, the current time blinks, so two samples 500 ms apart must differ in
        // visibility.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        int blink = current.getVisibility();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertTrue(blink != current.getVisibility());

        // With the episode's URI made to fail, tapping its row leaves the service stopped, puts
        // unable_to_play with the item's title in the title line and shows the time steadily.
        AppHost.failToOpen(EPISODE);
        AppHost.scrolledRow(screen, EPISODE_ROW).performClick();
        host.run();
        assertEquals(screen.getString(R.string.unable_to_play, host.audioService.getCurrentItem().title),
                AppHost.text(screen, R.id.track_title));
        assertTrue(host.audioService.isStopped());
        assertEquals(View.VISIBLE, current.getVisibility());
    }

    @Test
    public void shuffleAndRepeatFromIndicatorsAndMenuAreKept() {
        launchAndExpand();
        // The shuffle indicator turns shuffle on with a toast; the menu's off item then stores
        // SEQUENTIAL in the prefs file kept under the AudioActivity name.
        host.click(screen, R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getShuffleMode());
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        SharedPreferences modes = screen.getSharedPreferences(
                "com.mivorio.dev640283.app695426.AudioActivity", Context.MODE_PRIVATE);
        assertEquals("SEQUENTIAL", modes.getString("PLAYLIST_MODE", null));
        // One tap of the repeat indicator gives ONE_TRACK; the menu then sets ALL_TRACKS, which is
        // stored.
        host.click(screen, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audioService.getRepeatMode());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", modes.getString("REPEAT_MODE", null));
        controller.pause().stop().destroy();
        launchAndExpand();
        android.view.Menu menu = shadowOf(screen).getOptionsMenu();
        // onPrepareOptionsMenu is called by hand so the menu's checked items are refreshed from
        // the kept repeat mode after the relaunch.
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void trackInfoForTheAssetAndTheEpisodeAndAnUnreadableEpisode() throws Exception {
        launchAndExpand();
        // Row 0 is the asset, whose info shows its title and a description.
        AlertDialog info = trackInfo(0);
        assertEquals("Reference Chime", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals(View.VISIBLE, info.findViewById(R.id.description_text).getVisibility());
        // The positive button closes each info dialog before the next one is opened.
        info.getButton(Dialog.BUTTON_POSITIVE).performClick();
        // The metadata shadow is keyed by the episode's data source, so its artist tag appears in
        // that episode's info.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(EPISODE),
                android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio Lab");
        info = trackInfo(EPISODE_ROW);
        assertEquals("Mivorio Lab", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
        info.getButton(Dialog.BUTTON_POSITIVE).performClick();

        // Unreadable tags: the progress dialog goes and no info shows.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(EPISODE), new IllegalArgumentException());
        openTrackInfo(EPISODE_ROW);
        // The lookup clears pendingTrackItem when it gives up; idling the looper afterwards lets
        // the progress dialog's dismissal run.
        AppHost.idleUntil(() -> screen.pendingTrackItem == null);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(screen).getDialogById(3));
        assertFalse(screen.showingTrackInfo);
    }

    @Test
    public void trackInfoForTheLiveStreamAndItsFailure() throws Exception {
        launchAndExpand();
        // Row 1 is the live stream; its status line comes from the local server and must begin
        // with the online text and carry a bitrate of 32.
        AlertDialog info = trackInfo(1);
        String status = ((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString();
        assertTrue(status, status.startsWith(screen.getString(R.string.metadata_status_online)));
        assertTrue(status, status.contains(screen.getString(R.string.metadata_bitrate, 32)));
        info.getButton(Dialog.BUTTON_POSITIVE).performClick();

        // An unreadable status page: the progress dialog goes, the item shows without a status,
        // and the stream is not asked again.
        LocalAudioServer.start().stop();
        try {
            openTrackInfo(1);
            // With the status page unreachable, the item still shows, its status line is hidden
            // and lastBadHtml holds the live URL.
            AppHost.idleUntil(() -> screen.showingTrackInfo);
            assertNull(shadowOf(screen).getDialogById(3));
            info = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
            assertEquals("http://127.0.0.1:46217/live", screen.lastBadHtml);
        } finally {
            LocalAudioServer.start();
        }
    }

    @Test
    public void goToCurrentTrackAndTheKeptListPosition() {
        launchAndExpand();
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        AppHost.scrolledRow(screen, 1).performClick();
        host.run();
        controller.pause();
        SharedPreferences prefs = screen.getPreferences(Context.MODE_PRIVATE);
        assertEquals(0, prefs.getInt("listIndex", -1));
        assertEquals(1, prefs.getInt("currentTrack", -1));
        assertEquals("Playing", prefs.getString("playerState", null));
    }

    /** Long-presses a row and picks "Track info" (the only entry); returns the progress dialog. */
    private Dialog openTrackInfo(int index) {
        // Robolectric's showDialog prepares a dialog only when it creates it; Android prepares it each time.
        screen.removeDialog(2);
        AppHost.pickTrackInfo(screen, AppHost.scrolledRow(screen, index));
        // The cast fails the test at once if any dialog other than the progress dialog came up
        // last.
        return (ProgressDialog) ShadowDialog.getLatestDialog();
    }

    private AlertDialog trackInfo(int index) throws Exception {
        openTrackInfo(index);
        // Waits until the screen reports its info dialog showing, so the latest dialog is that
        // AlertDialog.
        AppHost.idleUntil(() -> screen.showingTrackInfo);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }
}
