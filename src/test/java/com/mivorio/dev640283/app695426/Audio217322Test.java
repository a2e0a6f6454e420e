/*
 * Drives the Audio217322 screen under Robolectric. Each test opens the screen from its row in the
 * dashboard's list, lets an AppHost run the work the screen hands off, and checks the saved
 * playlist status, the list rows, the audio service and the track-info dialogs. The local audio
 * server starts once for the class. A new AppHost per test holds the application and the audio
 * service that the checks read. Tests needing a saved list either open the screen and relaunch it
 * with reopen, or write the playlist file themselves before opening.
 */
package com.mivorio.dev640283.app695426;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.support.v4.view.MenuItemCompat;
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

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import localserver.LocalAudioServer;

/** The expandable screen Audio217322: an asset, the live stream and the feed's episodes, with their tags. */
@RunWith(RobolectricTestRunner.class)
public class Audio217322Test {
    /**
     * Name of the saved playlist file the screen reads back; the stale-list test rewrites it with
     * an older timestamp.
     */
    private static final String FILE = "Audio217322_playlist.json";
    /**
     * Episode URI; tests find its row by this URI through AppHost.indexOf rather than by a fixed
     * position.
     */
    private static final String EPISODE = "http://127.0.0.1:46217/audio/tone.mp3";
    /**
     * Recreated in setUp; run and runNext drive the work the screen hands off, and its
     * audioService exposes the player state the tests assert on.
     */
    private AppHost host;
    /**
     * Kept from launch so that reopen and the stale-list test can take the current instance
     * through pause, stop and destroy.
     */
    private ActivityController<Audio217322> controller;
    private Audio217322 screen;

    /**
     * The feed and episode requests need the server; the unreachable-feed test stops it for a
     * moment and starts it again.
     */
    @BeforeClass
    public static void startServer() {
        LocalAudioServer.start();
    }

    @Before
    public void setUp() {
        // A new host for each test, so each test starts with its own host and audio service.
        host = new AppHost();
    }

    /** Taps the screen's row in the launcher and starts the screen it asks for. */
    private void launch() {
        MainDashboardActivity launcher = Robolectric.setupActivity(MainDashboardActivity.class);
        String[] screens = launcher.getResources().getStringArray(R.array.activity_000_screens);
        // The row index is the position of the screen's class name in the launcher's screen array,
        // so the test follows the array rather than a hard-coded row.
        AppStartTest.list(launcher).performItemClick(null, Arrays.asList(screens).indexOf(Audio217322.class.getName()), 0);
        // Builds the screen from the intent the click started, so it gets the launcher's extras;
        // setup takes it through create, start and resume.
        controller = Robolectric.buildActivity(Audio217322.class, shadowOf(launcher).getNextStartedActivity()).setup();
        screen = controller.get();
    }

    /**
     * Launches and then lets the host run the screen's work, after which the feed is expanded and
     * the list filled.
     */
    private void open() {
        launch();
        host.run();
    }

    /**
     * Closes the screen and runs what its teardown left, then relaunches and runs only the next
     * job, so a test can read the status before the rest of the load runs.
     */
    private void reopen() {
        controller.pause().stop().destroy();
        host.run();
        launch();
        host.runNext();
    }

    @Test
    public void aFirstLaunchExpandsTheFeedWithTheSpinnerShowsItAndPlaysTheFirstTrack() {
        launch();
        // On a first launch the first job handed off is the playlist manager; while it is pending,
        // the refresh item's expanded action view serves as the spinner.
        assertEquals(Audio217322_PlaylistManager.class.getName(), host.runNext().getComponent().getClassName());
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        assertTrue(MenuItemCompat.isActionViewExpanded(refresh));
        host.run();
        assertFalse(MenuItemCompat.isActionViewExpanded(refresh));
        // After the work runs the spinner is collapsed and the list has four rows, with the live
        // stream at position 1.
        assertEquals(4, AppHost.list(screen).getAdapter().getItemCount());
        assertEquals("Studio Floor Live", ((TextView) AppHost.scrolledRow(screen, 1).findViewById(R.id.row_title)).getText().toString());
        assertEquals(PlaylistStatus.SAVED, Audio217322_PlaylistManager.readStatus(screen));
        assertTrue(host.audioService.isPlaying());
        assertEquals("Studio Chime", AppHost.text(screen, R.id.track_title));
    }

    @Test
    public void aLaterLaunchLoadsTheSavedListWithinADayAndExpandsAnOlderOneAgain() throws Exception {
        // The first open saves the list; the reopen finds it less than a day old, so the status is
        // FRESH before the rest of the work runs.
        open();
        reopen();
        assertEquals(PlaylistStatus.FRESH, Audio217322_PlaylistManager.readStatus(screen));
        host.run();
        assertEquals(4, AppHost.list(screen).getAdapter().getItemCount());
        controller.pause().stop().destroy();
        host.run();
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(host.app, FILE);
        Playlist old = file.toPlaylist(host.app);
        // Moves the saved timestamp back two days (2 × 86400000 ms), so the next launch sees a
        // list older than a day.
        old.timestamp -= 2 * 86400000L;
        new Playlist.PlaylistFile(old).save(host.app, FILE);
        launch();
        host.runNext();
        // Read after only the first job the status is STALE; once all work has run it is SAVED
        // again, meaning the feed was expanded anew.
        assertEquals(PlaylistStatus.STALE, Audio217322_PlaylistManager.readStatus(screen));
        host.run();
        assertEquals(PlaylistStatus.SAVED, Audio217322_PlaylistManager.readStatus(screen));
    }

    @Test
    public void anUnreachableFeedLeavesTheScreenUsableAndRefreshFromTheMenuExpandsIt() {
        // start().stop() leaves the server down while the screen opens; the finally starts it
        // again even if open throws.
        LocalAudioServer.start().stop();
        try {
            open();
        } finally {
            LocalAudioServer.start();
        }
        // The failed expansion sets ERROR_EXPANDING and still collapses the spinner; refresh from
        // the menu, with the server back, fills the four rows.
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio217322_PlaylistManager.readStatus(screen));
        assertFalse(MenuItemCompat.isActionViewExpanded(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh)));
        shadowOf(screen).clickMenuItem(R.id.refresh);
        host.run();
        assertEquals(4, AppHost.list(screen).getAdapter().getItemCount());
    }

    @Test
    public void aTappedRowPlaysAndTheTransportButtonsAndMenuStopWork() {
        open();
        // The episode's row is tapped; prev must then move to the row above it and next back to
        // the episode.
        int episode = AppHost.indexOf(screen, EPISODE);
        AppHost.scrolledRow(screen, episode).performClick();
        host.run();
        host.click(screen, R.id.pause);
        assertTrue(host.audioService.isPaused());
        host.click(screen, R.id.play);
        assertTrue(host.audioService.isPlaying());
        host.click(screen, R.id.prev);
        assertEquals(episode - 1, host.audioService.getPlaylist().getCurrentIndex());
        host.click(screen, R.id.next);
        assertEquals(EPISODE, host.audioService.getCurrentItem().uri);
        shadowOf(screen).clickMenuItem(R.id.stop);
        host.run();
        assertTrue(host.audioService.isStopped());
        // Stopping from the menu leaves the title text empty.
        assertEquals("", AppHost.text(screen, R.id.track_title));
    }

    @Test
    public void seekBarFollowsPlaybackAndDraggingSeeks() {
        open();
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The played track's length shows as 0:04; after 2500 ms of main-looper time the bar must
        // be within 100 of 2000 ms.
        assertEquals("0:04", AppHost.text(screen, R.id.time_total));
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
        assertEquals(2000, seekBar.getProgress(), 100);
        assertEquals("0:02", AppHost.text(screen, R.id.time_current));
        // Calls the listener with fromUser true, as a drag passes, and the service must then be at
        // 3000 ms with the label showing 0:03.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        host.run();
        assertEquals(3000, host.audioService.getPosition());
        assertEquals("0:03", AppHost.text(screen, R.id.time_current));
    }

    @Test
    public void controlsShowTheServiceState() {
        // Gives each played source a 500 ms preparation delay, so just after open the service is
        // still Preparing while the title already shows.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(AppHost.TRACK_MS, 500));
        open();
        assertEquals(AudioService.PlayerState.Preparing, host.audioService.getState());
        assertEquals("Studio Chime", AppHost.text(screen, R.id.track_title));
        // After the 500 ms the track plays and pause is visible; once paused, the current-time
        // label's visibility differs between two 500 ms steps, so it blinks.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        TextView current = (TextView) screen.findViewById(R.id.time_current);
        host.click(screen, R.id.pause);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        int blink = current.getVisibility();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertTrue(blink != current.getVisibility());
        // Makes the episode fail to open; tapping it stops the service and the title shows the
        // unable-to-play text with the episode's title.
        AppHost.failToOpen(EPISODE);
        AppHost.scrolledRow(screen, AppHost.indexOf(screen, EPISODE)).performClick();
        host.run();
        assertTrue(host.audioService.isStopped());
        assertEquals(screen.getString(R.string.unable_to_play, "Test Tone"), AppHost.text(screen, R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatFromIndicatorsAndMenuAreKept() {
        open();
        // The shuffle indicator toasts that shuffle is on; the menu's shuffle-off item is stored
        // as SEQUENTIAL under PLAYLIST_MODE in the preferences named after AudioActivity.
        host.click(screen, R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        SharedPreferences modes = screen.getSharedPreferences("com.mivorio.dev640283.app695426.AudioActivity", Context.MODE_PRIVATE);
        assertEquals("SEQUENTIAL", modes.getString("PLAYLIST_MODE", null));
        // The repeat indicator sets ONE_TRACK on the service; the menu's repeat-all item is stored
        // as ALL_TRACKS under REPEAT_MODE.
        host.click(screen, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audioService.getRepeatMode());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", modes.getString("REPEAT_MODE", null));
        // The saved list loaded by a new screen takes the kept modes.
        host.click(screen, R.id.indicator_shuffle);
        reopen();
        host.run();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getPlaylist().shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audioService.getPlaylist().repeatMode);
    }

    @Test
    public void trackInfoShowsAnEpisodesTagsTheAssetAndTheLiveStreamStatus() throws Exception {
        open();
        // The tags are registered for the episode URI before its dialog is requested.
        ShadowMediaMetadataRetriever.addMetadata(EPISODE, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Studio Crew");
        ShadowMediaMetadataRetriever.addMetadata(EPISODE, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Floor Tests");
        ShadowMediaMetadataRetriever.addMetadata(EPISODE, MediaMetadataRetriever.METADATA_KEY_YEAR, "2021");
        Dialog info = trackInfo(AppHost.indexOf(screen, EPISODE));
        assertEquals("Test Tone", AppHost.text(info, R.id.title_text));
        assertEquals("Studio Crew", AppHost.text(info, R.id.artist_text));
        assertEquals("Floor Tests", AppHost.text(info, R.id.album_text));
        assertEquals("2021", AppHost.text(info, R.id.year_text));
        AppHost.close(info);
        // The asset has no tags: its sections are hidden, not left with the episode's.
        info = trackInfo(0);
        assertEquals("Studio Chime", AppHost.text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        AppHost.close(info);
        // Row 1 is the live stream; its status text starts with the online string and contains the
        // bitrate string formatted with 32.
        info = trackInfo(1);
        String status = AppHost.text(info, R.id.shoutcast_text);
        assertTrue(status, status.startsWith(screen.getString(R.string.metadata_status_online)));
        assertTrue(status, status.contains(screen.getString(R.string.metadata_bitrate, 32)));
    }

    @Test
    public void trackInfoOfUnreadableTagsAMissingAssetAndNoItem() throws Exception {
        open();
        // Reading the episode's tags throws; the dialog still shows the title and hides the artist
        // field.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(EPISODE), new IllegalArgumentException());
        Dialog info = trackInfo(AppHost.indexOf(screen, EPISODE));
        assertEquals("Test Tone", AppHost.text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        AppHost.close(info);
        // An asset that cannot be opened still shows its title and description.
        host.audioService.getPlaylist().folder = "missing";
        info = trackInfo(0);
        assertEquals("The studio's station chime, bundled with the app.", AppHost.text(info, R.id.description_text));
        // The progress dialog with no item to ask about closes with a message.
        screen.showDialog(3);
        AppHost.idle();
        assertNull(shadowOf(screen).getDialogById(3));
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anUnreachableLiveStreamsInfoShowsItsTitleAndIsNotAskedAgain() throws Exception {
        // A saved list within a day is shown as saved: here its stream is on a closed port.
        new Playlist.PlaylistFile(new Playlist.Builder("Audio217322", "Studio Feed").addTracks(
                new String[] {"chime.mp3", "http://127.0.0.1:1/live"}, new String[] {"Studio Chime", "Closed Live"},
                new String[] {"", ""}, new String[] {"asset", "live"}).build()).save(host.app, FILE);
        // Port 1 on the loopback address refuses the connection, so the stream's status section
        // stays hidden.
        open();
        Dialog info = trackInfo(1);
        assertEquals("Closed Live", AppHost.text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        AppHost.close(info);
        // Asked again, the info is shown at once, with no task started.
        screen.removeDialog(2);
        AppHost.pickTrackInfo(screen, AppHost.scrolledRow(screen, 1));
        // Checked straight after the pick and before idling, so a task started by that pick would
        // still be referenced here.
        assertNull(screen.trackInfoTask);
        AppHost.idle();
        assertTrue(screen.showingTrackInfo);
    }

    @Test
    public void goToCurrentTrackAndTheKeptListPosition() {
        open();
        // Going to the current track at this point gives the no-current-track toast.
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        AppHost.scrolledRow(screen, 1).performClick();
        host.run();
        // Pausing the screen writes to its own preferences: list position 0, current track 1 and
        // player state Playing.
        controller.pause();
        SharedPreferences prefs = screen.getPreferences(Context.MODE_PRIVATE);
        assertEquals(0, prefs.getInt("listIndex", -1));
        assertEquals(1, prefs.getInt("currentTrack", -1));
        assertEquals("Playing", prefs.getString("playerState", null));
    }

    /**
     * Picks the row's track info through AppHost and returns the dialog once showingTrackInfo
     * becomes true.
     */
    private Dialog trackInfo(int index) throws Exception {
        return AppHost.trackInfo(screen, () -> AppHost.pickTrackInfo(screen, AppHost.scrolledRow(screen, index)), () -> screen.showingTrackInfo);
    }
}
