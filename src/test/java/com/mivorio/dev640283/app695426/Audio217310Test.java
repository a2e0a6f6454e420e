/*
 * Drives the Audio217310 activity under Robolectric against a local audio server, with a fixed
 * three-row playlist of an asset, a streamed bell and a live stream. The @Before method launches
 * the screen and runs the host, so every test starts with the list shown and the first track
 * playing. Tests cover row taps, the transport buttons, the seekbar, the preparing, blinking and
 * failure states, kept shuffle and repeat modes, track info with file tags or live status, and the
 * saved list position. trackInfo passes the long-press to AppHost.trackInfo with a wait on
 * showingTrackInfo, and close uses the positive button before the next dialog opens.
 */
package com.mivorio.dev640283.app695426;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import localserver.LocalAudioServer;

@RunWith(RobolectricTestRunner.class)
public class Audio217310Test {
    /**
     * Streamed URI of the bell row; the metadata shadow uses it as the key for the bell's tags.
     */
    private static final String BELL = "http://127.0.0.1:46217/audio/bell.mp3";

    private AppHost host;
    private ActivityController<Audio217310> controller;
    private Audio217310 screen;

    @BeforeClass
    public static void startServer() {
        // Started once for the class; tests that stop it restart it in finally.
        LocalAudioServer.start();
    }

    @Before
    public void launch() {
        host = new AppHost();
        controller = Robolectric.buildActivity(Audio217310.class).setup();
        screen = controller.get();
        // Running the host after setup() leaves each test with the list filled and Evening Chime
        // playing.
        host.run();
    }

    @Test
    public void showsItsPlaylist() {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Three rows in the order Evening Chime, Distant Bell, Night Radio.
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Distant Bell", AppHost.rowTitle(screen, 1));
    }

    @Test
    public void playsTheFirstTrackOnAFreshLaunch() {
        assertTrue(host.audioService.isPlaying());
        assertEquals("Evening Chime", host.audioService.getCurrentItem().title);
        assertEquals("Evening Chime", AppHost.text(screen, R.id.track_title));
        // While playing, pause is shown and play hidden; pausing swaps them.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void playsATappedRow() {
        AppHost.row(screen, 1).performClick();
        host.run();
        assertEquals("Distant Bell", host.audioService.getCurrentItem().title);
        // The bell is a URL, so the service reports streaming as it plays.
        assertTrue(host.audioService.isStreaming());
        assertTrue(host.audioService.isPlaying());
    }

    @Test
    public void transportButtonsAndTheMenuStop() {
        host.click(screen, R.id.pause);
        assertTrue(host.audioService.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        host.click(screen, R.id.play);
        assertTrue(host.audioService.isPlaying());
        assertEquals("Evening Chime", host.audioService.getCurrentItem().title);
        // next from row 0 reaches the bell, and prev returns to the chime.
        host.click(screen, R.id.next);
        assertEquals("Distant Bell", host.audioService.getCurrentItem().title);
        host.click(screen, R.id.prev);
        assertEquals("Evening Chime", host.audioService.getCurrentItem().title);
        shadowOf(screen).clickMenuItem(R.id.stop);
        host.run();
        assertTrue(host.audioService.isStopped());
        assertEquals("", AppHost.text(screen, R.id.track_title));
    }

    @Test
    public void seekBarFollowsPlaybackAndDraggingSeeks() {
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(AppHost.TRACK_MS, seekBar.getMax());
        assertEquals("0:04", AppHost.text(screen, R.id.time_total));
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
        // The bell takes a second to prepare.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(AppHost.TRACK_MS, 1000));
        AppHost.row(screen, 1).performClick();
        host.run();
        assertEquals(AudioService.PlayerState.Preparing, host.audioService.getState());
        assertEquals("Distant Bell", AppHost.text(screen, R.id.track_title));
        assertEquals("0:00", AppHost.text(screen, R.id.time_current));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(host.audioService.isPlaying());

        TextView current = (TextView) screen.findViewById(R.id.time_current);
        host.click(screen, R.id.pause);
        // While paused, the time blinks, so samples 500 ms apart differ in visibility.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        int blink = current.getVisibility();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertTrue(blink != current.getVisibility());

        // With the live URL made to fail, tapping Night Radio leaves the service stopped, the
        // title set to unable_to_play with its name, and play visible.
        AppHost.failToOpen("http://127.0.0.1:46217/live");
        AppHost.row(screen, 2).performClick();
        host.run();
        assertEquals(screen.getString(R.string.unable_to_play, "Night Radio"), AppHost.text(screen, R.id.track_title));
        assertTrue(host.audioService.isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatFromIndicatorsAndMenuAreKept() {
        host.click(screen, R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        // Each change is written at once to the modes prefs: SHUFFLE here, and SEQUENTIAL after
        // the menu's off item.
        assertEquals("SHUFFLE", AppHost.modes(screen).getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getShuffleMode());
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", AppHost.modes(screen).getString("PLAYLIST_MODE", null));

        // The first repeat tap gives ONE_TRACK with its toast, the second gives ALL_TRACKS, and
        // the menu's off item then stores OFF.
        host.click(screen, R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        host.click(screen, R.id.indicator_repeat);
        assertEquals("ALL_TRACKS", AppHost.modes(screen).getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audioService.getRepeatMode());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_off);
        assertEquals("OFF", AppHost.modes(screen).getString("REPEAT_MODE", null));

        // A new screen starts with the kept modes.
        host.click(screen, R.id.indicator_shuffle);
        controller.pause().stop().destroy();
        // The new screen is built after the old one is destroyed; its playlist starts with the
        // SHUFFLE kept just before, and finish() ends it.
        Audio217310 next = Robolectric.buildActivity(Audio217310.class).setup().get();
        host.run();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getPlaylist().shuffleMode);
        next.finish();
    }

    @Test
    public void trackInfoForTheFilesWithTheirTags() throws Exception {
        AlertDialog info = trackInfo(0);
        assertEquals("Evening Chime", AppHost.text(info, R.id.title_text));
        // The asset's info shows a description and no live status line.
        assertTrue(shown(info, R.id.description_text));
        assertFalse(shown(info, R.id.shoutcast_text));
        close(info);

        // This screen shows a file's own tags.
        ShadowMediaMetadataRetriever.addMetadata(BELL, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ringers");
        ShadowMediaMetadataRetriever.addMetadata(BELL, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        info = trackInfo(1);
        assertEquals("Distant Bell", AppHost.text(info, R.id.title_text));
        assertEquals("Ringers", AppHost.text(info, R.id.artist_text));
        assertEquals("1999", AppHost.text(info, R.id.year_text));
        // Only tags that were set are shown: no album was added, so its line stays hidden.
        assertFalse(shown(info, R.id.album_text));
        close(info);

        // An asset that cannot be opened: the item alone, no tags left from before.
        host.audioService.getPlaylist().folder = "missing";
        info = trackInfo(0);
        assertEquals("Evening Chime", AppHost.text(info, R.id.title_text));
        assertFalse(shown(info, R.id.artist_text));
    }

    @Test
    public void trackInfoForTheLiveStreamAndItsFailure() throws Exception {
        AlertDialog info = trackInfo(2);
        String status = AppHost.text(info, R.id.shoutcast_text);
        assertTrue(status, status.startsWith(screen.getString(R.string.metadata_status_online)));
        assertTrue(status, status.contains(screen.getString(R.string.metadata_bitrate, 32)));
        close(info);

        LocalAudioServer.start().stop();
        try {
            // With the server down, the stream's info has no status line but keeps its title.
            info = trackInfo(2);
            assertFalse(shown(info, R.id.shoutcast_text));
            assertEquals("Night Radio", AppHost.text(info, R.id.title_text));
        } finally {
            LocalAudioServer.start();
        }
        // A stream whose status failed is not asked again.
        close(info);
        // This lookup runs after the finally block has restarted the server, so a missing status
        // here shows that the stream was not queried again, not that it is still down.
        info = trackInfo(2);
        assertFalse(shown(info, R.id.shoutcast_text));
    }

    @Test
    public void trackInfoWithNoPendingItem() {
        // The progress dialog with no item to look up goes away with a message.
        screen.showDialog(3);
        // Idling the main looper lets the dialog's handling run; it finds nothing pending, toasts
        // unable_to_get_track_info and removes itself.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getDialogById(3));
    }

    @Test
    public void goToCurrentTrackAndTheKeptListPosition() {
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        // Before any tap the menu reports that there is no current track.
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        AppHost.row(screen, 1).performClick();
        host.run();
        // The kept position is read after pause: list index 0, current track 1 (the tapped bell)
        // and the Playing state.
        controller.pause();
        android.content.SharedPreferences prefs = screen.getPreferences(Context.MODE_PRIVATE);
        assertEquals(0, prefs.getInt("listIndex", -1));
        assertEquals(1, prefs.getInt("currentTrack", -1));
        assertEquals("Playing", prefs.getString("playerState", null));
    }

    /** Long-presses a row, picks "Track info" from its context menu and waits for the info dialog. */
    private AlertDialog trackInfo(int index) throws Exception {
        // The first lambda opens the info through the row's context menu; the second is the
        // condition waited on before the dialog is returned.
        return AppHost.trackInfo(screen, () -> AppHost.pickTrackInfo(screen, AppHost.row(screen, index)), () -> screen.showingTrackInfo);
    }

    private static boolean shown(Dialog dialog, int id) {
        // True only for VISIBLE, so GONE and INVISIBLE both count as hidden.
        return dialog.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static void close(AlertDialog dialog) {
        // Closes through the positive button, as a user would, so the next info dialog opens
        // afresh.
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
    }
}
