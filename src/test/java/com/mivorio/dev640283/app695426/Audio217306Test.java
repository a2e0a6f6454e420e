/*
 * Robolectric tests of the Audio217306 player screen, which is built directly rather than from the
 * launcher; the host runs in @Before so that startup playback has already begun. Its three rows
 * are an asset, a remote file and a live stream at index 2. Tests drive taps, menu items, seek-bar
 * callbacks and the main looper, then check the views and the service exposed as
 * host.audioService. They also show that a failed stream status is remembered in lastBadHtml, and
 * that the progress dialog closes by itself when there is no item.
 */
package com.mivorio.dev640283.app695426;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.support.v7.app.AlertDialog;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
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
import org.robolectric.shadows.ShadowToast;

import localserver.LocalAudioServer;

@RunWith(RobolectricTestRunner.class)
public class Audio217306Test {
    private AppHost host;
    private ActivityController<Audio217306> controller;
    private Audio217306 screen;

    @BeforeClass
    public static void startServer() {
        LocalAudioServer.start();
    }

    @Before
    public void launch() {
        // A new host for each test; the screen is set up and the host is run before each test
        // body.
        host = new AppHost();
        controller = Robolectric.buildActivity(Audio217306.class).setup();
        screen = controller.get();
        host.run();
    }

    @Test
    public void showsItsPlaylist() {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        assertEquals(3, list.getAdapter().getItemCount());
        // Row 1 is the remote file that later tests make fail or tag with an artist.
        assertEquals("Evening Bell", AppHost.rowTitle(screen, 1));
    }

    @Test
    public void playsTheFirstTrackOnAFreshLaunch() {
        assertTrue(host.audioService.isPlaying());
        assertEquals("Tower Chime", host.audioService.getCurrentItem().title);
        assertEquals("Tower Chime", AppHost.text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        // While playing, pause is shown and play is gone.
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void playsATappedRow() {
        AppHost.row(screen, 1).performClick();
        host.run();
        assertEquals("Evening Bell", host.audioService.getCurrentItem().title);
        // The row 1 item is remote, so the service reports streaming.
        assertTrue(host.audioService.isStreaming());
        assertTrue(host.audioService.isPlaying());
    }

    @Test
    public void transportButtonsAndTheMenuStop() {
        // Pause and play keep row 0, next moves to row 1 and prev moves back; the stop menu item
        // takes effect after host.run() and clears the title.
        host.click(screen, R.id.pause);
        assertTrue(host.audioService.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        host.click(screen, R.id.play);
        assertTrue(host.audioService.isPlaying());
        assertEquals("Tower Chime", host.audioService.getCurrentItem().title);
        host.click(screen, R.id.next);
        assertEquals("Evening Bell", host.audioService.getCurrentItem().title);
        host.click(screen, R.id.prev);
        assertEquals("Tower Chime", host.audioService.getCurrentItem().title);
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
        // One second of looper time brings the progress to about 1000 ms, within 100.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(1000, seekBar.getProgress(), 100);
        assertEquals("0:01", AppHost.text(screen, R.id.time_current));

        // A change reported as coming from the user seeks the service to 3000 ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        host.run();
        assertEquals(3000, host.audioService.getPosition());
        assertEquals("0:03", AppHost.text(screen, R.id.time_current));
    }

    @Test
    public void controlsShowTheServiceState() {
        TextView current = (TextView) screen.findViewById(R.id.time_current);
        // Pausing makes time_current blink, so two reads 500 ms apart differ in visibility.
        host.click(screen, R.id.pause);
        ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
        int blink = current.getVisibility();
        ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertTrue(blink != current.getVisibility());

        // Makes the row 1 URL fail to open: the title shows unable_to_play with the track name,
        // the service stops and the play button returns.
        AppHost.failToOpen("http://127.0.0.1:46217/audio/bell.mp3");
        AppHost.row(screen, 1).performClick();
        host.run();
        assertEquals(screen.getString(R.string.unable_to_play, "Evening Bell"), AppHost.text(screen, R.id.track_title));
        assertTrue(host.audioService.isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatFromIndicatorsAndMenuAreKept() {
        // The shuffle indicator shows a toast and writes SHUFFLE under PLAYLIST_MODE; the menu
        // item writes SEQUENTIAL.
        host.click(screen, R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", AppHost.modes(screen).getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getShuffleMode());
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", AppHost.modes(screen).getString("PLAYLIST_MODE", null));

        host.click(screen, R.id.indicator_repeat);
        // The first repeat tap repeats the current song and says so in a toast; the second reaches
        // ALL_TRACKS.
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        host.click(screen, R.id.indicator_repeat);
        assertEquals("ALL_TRACKS", AppHost.modes(screen).getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audioService.getRepeatMode());
        // The repeat-off menu item writes OFF.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_off);
        assertEquals("OFF", AppHost.modes(screen).getString("REPEAT_MODE", null));

        // A new screen starts with the kept modes.
        host.click(screen, R.id.indicator_shuffle);
        controller.pause().stop().destroy();
        // The second screen is kept so it can be finished after the kept SHUFFLE mode is checked.
        Audio217306 next = Robolectric.buildActivity(Audio217306.class).setup().get();
        host.run();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getPlaylist().shuffleMode);
        next.finish();
    }

    @Test
    public void trackInfoForTheAssetAndTheRemoteFile() throws Exception {
        AlertDialog info = trackInfo(0);
        // The asset's dialog shows title and description but hides the stream status and the
        // artist.
        assertEquals("Tower Chime", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals(View.VISIBLE, info.findViewById(R.id.description_text).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        info.getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Registers an artist for the row 1 URL, so the next dialog shows it in artist_text.
        ShadowMediaMetadataRetriever.addMetadata("http://127.0.0.1:46217/audio/bell.mp3",
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio Lab");
        info = trackInfo(1);
        assertEquals("Evening Bell", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Mivorio Lab", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
    }

    @Test
    public void trackInfoForTheLiveStream() throws Exception {
        // Row 2 is the live stream: its status starts with the online text and includes the
        // bitrate formatted with 32.
        AlertDialog info = trackInfo(2);
        String status = ((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString();
        assertTrue(status, status.startsWith(screen.getString(R.string.metadata_status_online)));
        assertTrue(status, status.contains(screen.getString(R.string.metadata_bitrate, 32)));
    }

    @Test
    public void aStreamWhoseStatusFailedIsNotAskedAgain() throws Exception {
        // With the server down, the status lookup fails: the line is hidden and the stream URL is
        // stored in lastBadHtml.
        LocalAudioServer.start().stop();
        try {
            AlertDialog info = trackInfo(2);
            assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
            assertEquals("Belfry Live", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
            assertEquals("http://127.0.0.1:46217/live", screen.lastBadHtml);
            info.getButton(Dialog.BUTTON_POSITIVE).performClick();
        } finally {
            LocalAudioServer.start();
        }
        // The server is back up, yet the status stays hidden, because the URL in lastBadHtml is
        // not asked again.
        AlertDialog info = trackInfo(2);
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void theProgressDialogWithNoItemJustCloses() {
        // Right after showDialog the progress dialog exists; once idled with no pending item it is
        // gone and no info dialog shows.
        screen.showDialog(3);
        assertTrue(shadowOf(screen).getDialogById(3) != null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(screen).getDialogById(3) == null);
        assertFalse(screen.showingTrackInfo);
    }

    @Test
    public void goToCurrentTrackAndTheKeptListPosition() {
        // After launch, this menu item only gives the no_current_track toast.
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        AppHost.row(screen, 1).performClick();
        host.run();
        // Pausing writes listIndex 0, currentTrack 1 and playerState "Playing" after row 1 was
        // tapped.
        controller.pause();
        android.content.SharedPreferences prefs = screen.getPreferences(Context.MODE_PRIVATE);
        assertEquals(0, prefs.getInt("listIndex", -1));
        assertEquals(1, prefs.getInt("currentTrack", -1));
        assertEquals("Playing", prefs.getString("playerState", null));
    }

    /** Long-presses a row, picks "Track info" from its context menu and waits for the info dialog. */
    private AlertDialog trackInfo(int index) throws Exception {
        // Passes the long-press action and the condition to wait on; the helper's result is the
        // dialog that shows once showingTrackInfo is set.
        return AppHost.trackInfo(screen, () -> AppHost.pickTrackInfo(screen, AppHost.row(screen, index)), () -> screen.showingTrackInfo);
    }
}
