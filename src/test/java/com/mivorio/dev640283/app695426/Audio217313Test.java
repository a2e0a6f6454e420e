/*
 * Robolectric tests that drive the Audio217313 activity through its rows, buttons, menu and
 * dialogs. They check the result in the audio service reached through AppHost, in the activity's
 * preferences and in the text on screen. A local audio server starts once for the class, and
 * before each test a new AppHost and a fully set-up activity are made. After each action that
 * starts work, the test calls host.run() before it asserts. Track-info checks go from trackInfo or
 * requestInfo into info, which gives AppHost.trackInfo the request and a check of the screen's
 * showingTrackInfo flag.
 */
package com.mivorio.dev640283.app695426;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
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

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;

import localserver.LocalAudioServer;

@RunWith(RobolectricTestRunner.class)
public class Audio217313Test {
    /**
     * Made again for every test; the tests read playback state through its audioService field.
     */
    private AppHost host;
    private ActivityController<Audio217313> controller;
    private Audio217313 screen;
    /**
     * Loopback address for the short-lived server sockets, so every port a test opens is local.
     */
    private static final InetAddress LOCALHOST = InetAddress.getLoopbackAddress();

    /**
     * Runs once for the whole class rather than per test, so every test shares one running server.
     */
    @BeforeClass
    public static void startServer() {
        LocalAudioServer.start();
    }

    /**
     * setup() takes the activity through create, start and resume, and host.run() is called after
     * it, so each test starts from the state after launch, with the first track already playing.
     */
    @Before
    public void launch() {
        host = new AppHost();
        controller = Robolectric.buildActivity(Audio217313.class).setup();
        screen = controller.get();
        host.run();
    }

    @Test
    public void showsItsPlaylist() {
        // Three rows are expected, and index 1 is the second item, which later tests also reach
        // with next and with a tap.
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Reading Room Bell", ((TextView) AppHost.row(screen, 1).findViewById(R.id.row_title)).getText().toString());
    }

    @Test
    public void playsTheFirstTrackOnAFreshLaunch() {
        // No row is tapped before these checks: playback starts from launch alone, and the hidden
        // play button shows that the controls follow the playing state.
        assertTrue(host.audioService.isPlaying());
        assertEquals("Library Chime", host.audioService.getCurrentItem().title);
        assertEquals("Library Chime", AppHost.text(screen, R.id.track_title));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void playsATappedRow() {
        // Row 1 is the remote file (its URL appears in the track-info test), so the service must
        // report streaming rather than playing a bundled asset.
        AppHost.row(screen, 1).performClick();
        host.run();
        assertEquals("Reading Room Bell", host.audioService.getCurrentItem().title);
        assertTrue(host.audioService.isStreaming());
        assertTrue(host.audioService.isPlaying());
    }

    @Test
    public void transportButtonsAndTheMenuStop() {
        // The click order fixes the titles checked: next from track 0 reaches track 1, prev
        // returns to track 0, and the menu stop then leaves the title field empty.
        host.click(screen, R.id.pause);
        assertTrue(host.audioService.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        host.click(screen, R.id.play);
        assertTrue(host.audioService.isPlaying());
        host.click(screen, R.id.next);
        assertEquals("Reading Room Bell", host.audioService.getCurrentItem().title);
        host.click(screen, R.id.prev);
        assertEquals("Library Chime", host.audioService.getCurrentItem().title);
        shadowOf(screen).clickMenuItem(R.id.stop);
        host.run();
        assertTrue(host.audioService.isStopped());
        assertEquals("", AppHost.text(screen, R.id.track_title));
    }

    @Test
    public void seekBarFollowsPlaybackAndDraggingSeeks() {
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The bar's maximum is the track length in milliseconds, and the total label shows the
        // same length as minutes and seconds.
        assertEquals(AppHost.TRACK_MS, seekBar.getMax());
        assertEquals("0:04", AppHost.text(screen, R.id.time_total));
        // One second of looper time should move the bar to about 1000 ms, with a 100 ms tolerance
        // because progress is only read after the looper advance. The current label then reads
        // 0:01.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(1000, seekBar.getProgress(), 100);
        assertEquals("0:01", AppHost.text(screen, R.id.time_current));
        // Calling the listener with fromUser true acts as a drag to 3000 ms; the service position
        // must equal it exactly, and the label reads 0:03.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        host.run();
        assertEquals(3000, host.audioService.getPosition());
        assertEquals("0:03", AppHost.text(screen, R.id.time_current));
    }

    @Test
    public void controlsShowTheServiceState() {
        // MediaInfo gives every source the test track length and a 1000 ms prepare delay. Right
        // after the tap the service is still Preparing with the clock at 0:00, and one second of
        // looper time later it plays.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(AppHost.TRACK_MS, 1000));
        AppHost.row(screen, 1).performClick();
        host.run();
        assertEquals(AudioService.PlayerState.Preparing, host.audioService.getState());
        assertEquals("Reading Room Bell", AppHost.text(screen, R.id.track_title));
        assertEquals("0:00", AppHost.text(screen, R.id.time_current));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(host.audioService.isPlaying());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        TextView current = (TextView) screen.findViewById(R.id.time_current);
        // While paused, the current-time label is expected to blink, so two readings taken 500 ms
        // apart must differ in visibility.
        host.click(screen, R.id.pause);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        int blink = current.getVisibility();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertTrue(blink != current.getVisibility());

        // Row 2's stream is made to fail on open. The tap must then stop the service, put the
        // unable_to_play text with the item's title in the title field, and leave the time label
        // visible instead of blinking.
        AppHost.failToOpen("http://127.0.0.1:46217/live");
        AppHost.row(screen, 2).performClick();
        host.run();
        assertEquals(screen.getString(R.string.unable_to_play, "Library Radio"), AppHost.text(screen, R.id.track_title));
        assertTrue(host.audioService.isStopped());
        assertEquals(View.VISIBLE, current.getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatFromIndicatorsAndMenuAreKept() {
        // Each mode change is checked in three places: the toast, the PLAYLIST_MODE or REPEAT_MODE
        // entry in AppHost.modes, and the service's own mode.
        host.click(screen, R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", AppHost.modes(screen).getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getShuffleMode());
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", AppHost.modes(screen).getString("PLAYLIST_MODE", null));

        // The repeat indicator cycles: the first tap gives the repeat-one toast, and the second
        // reaches ALL_TRACKS.
        host.click(screen, R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        host.click(screen, R.id.indicator_repeat);
        assertEquals("ALL_TRACKS", AppHost.modes(screen).getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audioService.getRepeatMode());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        assertEquals("ONE_TRACK", AppHost.modes(screen).getString("REPEAT_MODE", null));

        // Shuffle is switched on again before teardown, so the rebuilt activity must restore
        // SHUFFLE and the ONE_TRACK mode chosen from the menu into the service playlist.
        host.click(screen, R.id.indicator_shuffle);
        controller.pause().stop().destroy();
        Robolectric.buildActivity(Audio217313.class).setup();
        host.run();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getPlaylist().shuffleMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audioService.getPlaylist().repeatMode);
    }

    @Test
    public void trackInfoForTheAssetAndTheRemoteFile() throws Exception {
        // Row 0 is a bundled asset, so only its title and description show and the stream status
        // line stays hidden. The positive button closes the dialog before the next lookup.
        AlertDialog info = trackInfo(0);
        assertEquals("Library Chime", AppHost.text(info, R.id.title_text));
        assertEquals("A short chime that ships with the app.", AppHost.text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        info.getButton(Dialog.BUTTON_POSITIVE).performClick();
        // The artist tag is registered for row 1's URL before its dialog opens, so the artist
        // field must show that tag.
        ShadowMediaMetadataRetriever.addMetadata("http://127.0.0.1:46217/audio/bell.mp3",
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio Lab");
        info = trackInfo(1);
        assertEquals("Reading Room Bell", AppHost.text(info, R.id.title_text));
        assertEquals("Mivorio Lab", AppHost.text(info, R.id.artist_text));
    }

    @Test
    public void trackInfoForTheLiveStream() throws Exception {
        // Row 2 is the live stream; its status line must begin with the online text and contain
        // the bitrate text for 32.
        String status = AppHost.text(trackInfo(2), R.id.shoutcast_text);
        assertTrue(status, status.startsWith(screen.getString(R.string.metadata_status_online)));
        assertTrue(status, status.contains(screen.getString(R.string.metadata_bitrate, 32)));
    }

    @Test
    public void trackInfoFailures() throws Exception {
        // A stream whose server is gone, and an asset that cannot be opened, show the item alone.
        ServerSocket gone = new ServerSocket(0, 1, LOCALHOST);
        // Binding port 0 and closing the socket at once gives a loopback port that this test no
        // longer listens on, so the lookup to it cannot connect.
        gone.close();
        AlertDialog info = requestInfo(new AudioItem(AudioItem.TrackType.LIVE, "http://127.0.0.1:" + gone.getLocalPort(), "Off Air", "Closed."));
        assertEquals("Off Air", AppHost.text(info, R.id.title_text));
        assertEquals("Closed.", AppHost.text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        info.getButton(Dialog.BUTTON_POSITIVE).performClick();
        host.run();
        info = requestInfo(new AudioItem(AudioItem.TrackType.ASSET, "missing.mp3", "Lost Chime", "Not bundled."));
        assertEquals("Lost Chime", AppHost.text(info, R.id.title_text));
        info.getButton(Dialog.BUTTON_POSITIVE).performClick();
        host.run();

        // Without a pending item the progress dialog is removed again: the next one is a new dialog.
        screen.showDialog(3);
        // The first progress dialog object is kept, so that getting a different object next time
        // proves it was removed rather than only hidden.
        Dialog progress = ShadowDialog.getLatestDialog();
        host.run();
        screen.showDialog(3);
        assertTrue(progress != ShadowDialog.getLatestDialog());
        host.run();

        // Cancelling the progress dialog drops a lookup that is still running.
        try (ServerSocket silent = new ServerSocket(0, 1, LOCALHOST)) {
            // The test never accepts on this socket, so the lookup is still running when the
            // progress dialog is cancelled. Cancelling must clear both trackInfoTask and
            // pendingTrackItem.
            screen.pendingTrackItem = new AudioItem(AudioItem.TrackType.LIVE, "http://127.0.0.1:" + silent.getLocalPort(), "Silent", "");
            screen.showDialog(3);
            assertTrue(screen.trackInfoTask != null);
            ShadowDialog.getLatestDialog().cancel();
            host.run();
            assertEquals(null, screen.trackInfoTask);
            assertEquals(null, screen.pendingTrackItem);
        }
        // The sleep gives the dropped lookup time to end; host.run() then runs whatever is queued,
        // and the info dialog must still not be showing.
        Thread.sleep(300);
        host.run();
        assertFalse(screen.showingTrackInfo);
    }

    @Test
    public void goToCurrentTrackAndTheKeptListPosition() {
        // Before any row is tapped, this menu entry answers with the no_current_track toast.
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        AppHost.row(screen, 2).performClick();
        host.run();
        // Pausing writes the list state to the activity's private preferences: listIndex 0,
        // currentTrack 2 for the tapped row, and playerState Playing.
        controller.pause();
        SharedPreferences prefs = screen.getPreferences(Context.MODE_PRIVATE);
        assertEquals(0, prefs.getInt("listIndex", -1));
        assertEquals(2, prefs.getInt("currentTrack", -1));
        assertEquals("Playing", prefs.getString("playerState", null));
    }

    /** Picks "Track info" from a row's long-press menu and waits for the info dialog. */
    private AlertDialog trackInfo(int index) throws Exception {
        return info(() -> AppHost.pickTrackInfo(screen, AppHost.row(screen, index)));
    }

    /** Looks an item up as that menu entry does, and waits for the info dialog. */
    private AlertDialog requestInfo(AudioItem item) throws Exception {
        return info(() -> {
            screen.pendingTrackItem = item;
            screen.showDialog(3);
        });
    }

    /**
     * Shared by both helpers: it hands AppHost.trackInfo the request and a check of the
     * showingTrackInfo flag, and returns the info dialog it produces.
     */
    private AlertDialog info(Runnable request) throws Exception {
        return AppHost.trackInfo(screen, request, () -> screen.showingTrackInfo);
    }
}
