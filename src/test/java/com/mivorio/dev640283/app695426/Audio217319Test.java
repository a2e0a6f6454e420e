/*
 * Checks the Audio217319 screen, whose list is built from a feed and saved to a file. The tests
 * cover the first build, reloading a fresh or stale save, failure and refresh, playback, the seek
 * bar, modes, track info and the kept list position. Each test gets a new AppHost in setUp.
 * launch() only builds the screen, so a test can step through the queued work with host.runNext().
 * open() also runs everything. close() tears the screen down and runs the rest, so the next launch
 * reads whatever was saved.
 */
package com.mivorio.dev640283.app695426;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.app.AlertDialog;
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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;

import localserver.LocalAudioServer;

/** The expandable screen Audio217319: an asset, the live stream and the feed's episodes. */
@RunWith(RobolectricTestRunner.class)
public class Audio217319Test {
    /**
     * Name of the saved playlist file. AppHost.saved reads it, and Playlist.PlaylistFile.save
     * writes it back.
     */
    private static final String FILE = "Audio217319_playlist.json";
    /**
     * Feed episode served locally. Tests look up its row with AppHost.indexOf instead of a fixed
     * position.
     */
    private static final String EPISODE = "http://127.0.0.1:46217/audio/tone.mp3";
    private AppHost host;
    private ActivityController<Audio217319> controller;
    private Audio217319 screen;

    @BeforeClass
    public static void startServer() {
        LocalAudioServer.start();
    }

    @Before
    public void setUp() {
        host = new AppHost();
    }

    /**
     * Builds the screen without running the host, so the first queued start can be inspected
     * before anything else runs.
     */
    private void launch() {
        controller = Robolectric.buildActivity(Audio217319.class).setup();
        screen = controller.get();
    }

    private void open() {
        launch();
        host.run();
    }

    @Test
    public void aFirstLaunchExpandsTheFeedWithTheSpinnerShowsItAndPlaysTheFirstTrack() {
        launch();
        // The first thing queued is the start of Audio217319_PlaylistManager, and the spinner
        // stays up until the rest runs.
        assertEquals(Audio217319_PlaylistManager.class.getName(), host.runNext().getComponent().getClassName());
        assertTrue(AppHost.spinning(screen));
        host.run();
        assertFalse(AppHost.spinning(screen));
        // After the build, the saved list has four rows, row 1 is "Signals On Air", and status is
        // SAVED.
        assertEquals(4, AppHost.list(screen).getAdapter().getItemCount());
        assertEquals("Signals On Air", ((TextView) AppHost.scrolledRow(screen, 1).findViewById(R.id.row_title)).getText().toString());
        assertEquals(PlaylistStatus.SAVED, status());
        assertTrue(host.audioService.isPlaying());
        assertEquals("Weekday Chime", AppHost.text(screen, R.id.track_title));
    }

    @Test
    public void aLaterLaunchLoadsTheSavedListWithinADayAndExpandsAnOlderOneAgain() throws Exception {
        open();
        close();
        launch();
        // Running only the manager start shows the status it picks for a save made moments ago:
        // FRESH.
        host.runNext();
        assertEquals(PlaylistStatus.FRESH, status());
        host.run();
        assertEquals(4, AppHost.list(screen).getAdapter().getItemCount());
        close();
        Playlist playlist = AppHost.saved(host.app, FILE).toPlaylist(host.app);
        // Moves the saved timestamp back by 2 × 86,400,000 ms, which is 48 hours, beyond the one
        // day a save stays fresh.
        playlist.timestamp -= 2 * 86400000L;
        new Playlist.PlaylistFile(playlist).save(host.app, FILE);
        launch();
        host.runNext();
        assertEquals(PlaylistStatus.STALE, status());
        host.run();
        assertEquals(4, AppHost.list(screen).getAdapter().getItemCount());
        // A new timestamp within the last 60,000 ms shows that the stale list was built again and
        // saved.
        assertTrue(AppHost.saved(host.app, FILE).timestamp > System.currentTimeMillis() - 60000);
    }

    @Test
    public void anUnreachableFeedLeavesTheScreenUsableAndRefreshFromTheMenuExpandsIt() {
        // Builds the screen while the server is down, so building from the feed fails with
        // ERROR_EXPANDING and the spinner goes away. Refresh from the menu brings the spinner
        // back, and host.run() builds the four rows.
        LocalAudioServer.start().stop();
        try {
            open();
        } finally {
            LocalAudioServer.start();
        }
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
        assertFalse(AppHost.spinning(screen));
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertTrue(AppHost.spinning(screen));
        host.run();
        assertEquals(4, AppHost.list(screen).getAdapter().getItemCount());
    }

    @Test
    public void aTappedRowPlaysAndTheTransportButtonsAndMenuStopWork() {
        open();
        int episode = AppHost.indexOf(screen, EPISODE);
        AppHost.scrolledRow(screen, episode).performClick();
        host.run();
        assertEquals(EPISODE, host.audioService.getCurrentItem().uri);
        host.click(screen, R.id.pause);
        assertTrue(host.audioService.isPaused());
        host.click(screen, R.id.play);
        assertTrue(host.audioService.isPlaying());
        host.click(screen, R.id.prev);
        // Prev from the episode moves the playlist index back by one, and next returns to the
        // episode's URI.
        assertEquals(episode - 1, host.audioService.getPlaylist().getCurrentIndex());
        host.click(screen, R.id.next);
        assertEquals(EPISODE, host.audioService.getCurrentItem().uri);
        shadowOf(screen).clickMenuItem(R.id.stop);
        host.run();
        assertTrue(host.audioService.isStopped());
        // After stop, the title clears to an empty string.
        assertEquals("", AppHost.text(screen, R.id.track_title));
    }

    @Test
    public void seekBarFollowsPlaybackAndDraggingSeeks() {
        open();
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals("0:04", AppHost.text(screen, R.id.time_total));
        // One second of looper time gives a progress of 1000 ± 100 ms, shown as 0:01. A drag to
        // 3000 seeks the service there and shows 0:03.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(1000, seekBar.getProgress(), 100);
        assertEquals("0:01", AppHost.text(screen, R.id.time_current));
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        host.run();
        assertEquals(3000, host.audioService.getPosition());
        assertEquals("0:03", AppHost.text(screen, R.id.time_current));
    }

    @Test
    public void controlsShowTheServiceState() {
        // Every source now has a 500 ms preparation delay, so right after open the service is
        // Preparing. Pause is already visible, with the title set.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(AppHost.TRACK_MS, 500));
        open();
        assertEquals(AudioService.PlayerState.Preparing, host.audioService.getState());
        assertEquals("Weekday Chime", AppHost.text(screen, R.id.track_title));
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        View current = screen.findViewById(R.id.time_current);
        host.click(screen, R.id.pause);
        // While paused, the time view's visibility must differ between two samples taken 500 ms
        // apart.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        int blink = current.getVisibility();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertTrue(blink != current.getVisibility());

        // Fakes an open failure for the episode. Tapping it leaves the service stopped, shows
        // unable_to_play with "Test Tone" and shows play.
        AppHost.failToOpen(EPISODE);
        AppHost.scrolledRow(screen, AppHost.indexOf(screen, EPISODE)).performClick();
        host.run();
        assertTrue(host.audioService.isStopped());
        assertEquals(screen.getString(R.string.unable_to_play, "Test Tone"), AppHost.text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatFromIndicatorsAndMenuAreKept() {
        open();
        host.click(screen, R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        // The modes live in a preferences file with this fixed name, separate from the activity's
        // own getPreferences file.
        SharedPreferences modes = screen.getSharedPreferences(
                "com.mivorio.dev640283.app695426.AudioActivity", Context.MODE_PRIVATE);
        assertEquals("SEQUENTIAL", modes.getString("PLAYLIST_MODE", null));
        host.click(screen, R.id.indicator_repeat);
        // A single tap on the repeat indicator gives ONE_TRACK.
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audioService.getRepeatMode());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", modes.getString("REPEAT_MODE", null));
        // The saved list loaded by a new screen takes the kept modes.
        host.click(screen, R.id.indicator_shuffle);
        close();
        open();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getPlaylist().shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audioService.getPlaylist().repeatMode);
    }

    @Test
    public void trackInfoForTheAssetTheEpisodeAndTheLiveStream() throws Exception {
        open();
        AlertDialog info = trackInfo(0);
        // Row 0 is the asset, which shows its description and no stream status.
        assertEquals("A short chime that opens every week.", AppHost.text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        // The episode's tag is keyed by its data source, so the episode's info shows that artist.
        // Row 1 is the live stream, whose status carries the 32 kbps bitrate string.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(EPISODE),
                android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio Lab");
        info = trackInfo(AppHost.indexOf(screen, EPISODE));
        assertEquals("Test Tone", AppHost.text(info, R.id.title_text));
        assertEquals("Mivorio Lab", AppHost.text(info, R.id.artist_text));
        String status = AppHost.text(trackInfo(1), R.id.shoutcast_text);
        assertTrue(status, status.startsWith(screen.getString(R.string.metadata_status_online)));
        assertTrue(status, status.contains(screen.getString(R.string.metadata_bitrate, 32)));
    }

    @Test
    public void trackInfoFailures() throws Exception {
        open();
        // A stream whose server is gone shows the item alone, and is not asked again.
        AudioItem offAir = new AudioItem(AudioItem.TrackType.LIVE, "http://127.0.0.1:1/live", "Off Air", "Closed.");
        AlertDialog info = info(offAir);
        assertEquals("Off Air", AppHost.text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        // The failed stream's URI is remembered in lastBadHtml. Asking for it again starts no task
        // and shows the item's description straight away.
        assertEquals(offAir.uri, screen.lastBadHtml);
        request(offAir);
        assertNull(screen.trackInfoTask);
        host.run();
        assertEquals("Closed.", AppHost.text(ShadowDialog.getLatestDialog(), R.id.description_text));
        // An asset that cannot be opened shows its title and description.
        info = info(new AudioItem(AudioItem.TrackType.ASSET, "missing.mp3", "Lost Chime", "Not bundled."));
        assertEquals("Lost Chime", AppHost.text(info, R.id.title_text));

        // Without a pending item the progress dialog is removed again: the next one is a new dialog.
        request(null);
        // With no pending item, the progress dialog is shown and then removed after the run, so
        // the next request gets a different Dialog object.
        Dialog progress = ShadowDialog.getLatestDialog();
        host.run();
        request(null);
        assertTrue(progress != ShadowDialog.getLatestDialog());
        host.run();
        // Cancelling the progress dialog drops a lookup that is still running.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            request(new AudioItem(AudioItem.TrackType.LIVE, "http://127.0.0.1:" + silent.getLocalPort(), "Silent", ""));
            ShadowDialog.getLatestDialog().cancel();
            host.run();
            assertNull(screen.trackInfoTask);
            assertNull(screen.gettingTrackItem);
        }
        // Closing the socket ends the stalled connection. The sleep and run let any late result
        // arrive, and showingTrackInfo must still be false.
        Thread.sleep(300);
        host.run();
        assertFalse(screen.showingTrackInfo);
    }

    @Test
    public void goToCurrentTrackAndTheKeptListPosition() {
        open();
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        AppHost.scrolledRow(screen, 1).performClick();
        host.run();
        controller.pause();
        SharedPreferences prefs = screen.getPreferences(Context.MODE_PRIVATE);
        // Tapping row 1 and pausing stores list index 0, current track 1 and state "Playing" in
        // the activity's own preferences.
        assertEquals(0, prefs.getInt("listIndex", -1));
        assertEquals(1, prefs.getInt("currentTrack", -1));
        assertEquals("Playing", prefs.getString("playerState", null));
    }

    private void close() {
        // host.run() after destroy finishes the screen's pending work before the next launch reads
        // the save.
        controller.pause().stop().destroy();
        host.run();
    }

    /** Picks "Track info" from a row's long-press menu and waits for the info dialog. */
    private AlertDialog trackInfo(int index) throws Exception {
        // Robolectric's showDialog prepares a dialog only when it creates it.
        screen.removeDialog(2);
        // The flag is reset so that shown() waits for this dialog and not an earlier one.
        screen.showingTrackInfo = false;
        AppHost.pickTrackInfo(screen, AppHost.scrolledRow(screen, index));
        return shown();
    }

    /** Asks for an item's info as that menu entry does. */
    private void request(AudioItem item) {
        // Mirrors the menu entry: it sets gettingTrackItem and shows the progress dialog, 3. A
        // null item tests the case where nothing is pending.
        screen.removeDialog(2);
        screen.showingTrackInfo = false;
        screen.gettingTrackItem = item;
        screen.showDialog(3);
    }

    private AlertDialog info(AudioItem item) throws Exception {
        request(item);
        return shown();
    }

    private AlertDialog shown() throws Exception {
        // Blocks until the screen sets showingTrackInfo, then takes the most recent dialog as the
        // info dialog.
        AppHost.idleUntil(() -> screen.showingTrackInfo);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private PlaylistStatus status() {
        return Audio217319_PlaylistManager.getStatus(screen);
    }
}
