/*
 * Robolectric tests of the Audio217303 player screen, checking both its views and the audio
 * service that the AppHost exposes as host.audioService. Each test opens the screen the way the
 * launcher does and runs the host, so the first track is already playing when the test body
 * starts. The tests then drive taps, menu items, seek-bar callbacks and the main looper. They
 * cover the playlist, transport controls, the seek bar, how the service state is shown, shuffle
 * and repeat kept in preferences, the track-info dialog, and the list position saved on pause. The
 * track-info requests go through askTrackInfo, which clears dialogs 2 and 3 first so that each
 * request builds its dialogs again.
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import localserver.LocalAudioServer;

@RunWith(RobolectricTestRunner.class)
public class Audio217303Test {
    /**
     * Created again for every test in launch; every assertion on playback reads host.audioService.
     */
    private AppHost host;
    private ActivityController<Audio217303> controller;
    private Audio217303 screen;

    /**
     * The local server runs for the whole class; tests that stop it restart it in a finally block,
     * so later tests still find it running.
     */
    @BeforeClass
    public static void startServer() {
        LocalAudioServer.start();
    }

    @Before
    public void launch() {
        host = new AppHost();
        // Opened from the launcher, where it is the third screen.
        MainDashboardActivity launcher = Robolectric.setupActivity(MainDashboardActivity.class);
        // Clicks position 2 of the launcher's list, which is the third entry; the launcher records
        // the intent it starts instead of opening the screen.
        AppStartTest.list(launcher).performItemClick(null, 2, 2);
        // Builds the screen from the intent the launcher fired, so the screen gets whatever that
        // intent carries.
        controller = Robolectric.buildActivity(Audio217303.class, shadowOf(launcher).getNextStartedActivity()).setup();
        screen = controller.get();
        // Runs the host after setup so that startup playback has reached the service;
        // playsTheFirstTrackOnAFreshLaunch depends on this and asserts without any further step.
        host.run();
    }

    @Test
    public void showsItsPlaylist() {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // The playlist has three rows; row 1 is the remote bell file and row 2 is the live stream,
        // as the later tests show.
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Studio Bell", ((TextView) AppHost.row(screen, 1).findViewById(R.id.row_title)).getText().toString());
    }

    @Test
    public void playsTheFirstTrackOnAFreshLaunch() {
        // No row was tapped, so playing row 0 comes from the screen's own startup.
        assertTrue(host.audioService.isPlaying());
        assertEquals("Studio Chime", host.audioService.getCurrentItem().title);
        assertEquals("Studio Chime", AppHost.text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void playsATappedRow() {
        AppHost.row(screen, 1).performClick();
        host.run();
        assertEquals("Studio Bell", host.audioService.getCurrentItem().title);
        // The row 1 item is remote, so the service reports it as streaming.
        assertTrue(host.audioService.isStreaming());
        assertTrue(host.audioService.isPlaying());
    }

    @Test
    public void transportButtonsAndTheMenuStop() {
        // Pause shows the play button, and play resumes the same track; next then moves from row 0
        // to row 1 and prev moves back.
        host.click(screen, R.id.pause);
        assertTrue(host.audioService.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        host.click(screen, R.id.play);
        assertTrue(host.audioService.isPlaying());
        assertEquals("Studio Chime", host.audioService.getCurrentItem().title);
        host.click(screen, R.id.next);
        assertEquals("Studio Bell", host.audioService.getCurrentItem().title);
        host.click(screen, R.id.prev);
        assertEquals("Studio Chime", host.audioService.getCurrentItem().title);
        // The stop menu item only reaches the service after host.run(); once stopped, the title
        // view is empty.
        shadowOf(screen).clickMenuItem(R.id.stop);
        host.run();
        assertTrue(host.audioService.isStopped());
        assertEquals("", AppHost.text(screen, R.id.track_title));
    }

    @Test
    public void seekBarFollowsPlaybackAndDraggingSeeks() {
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The seek bar range is the track length in milliseconds, and time_total shows that length
        // as m:ss.
        assertEquals(AppHost.TRACK_MS, seekBar.getMax());
        assertEquals("0:04", AppHost.text(screen, R.id.time_total));
        // Advancing the main looper by one second moves the progress to about 1000 ms; the delta
        // of 100 allows for the step at which the progress is updated.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(1000, seekBar.getProgress(), 100);
        assertEquals("0:01", AppHost.text(screen, R.id.time_current));

        // Calls the listener directly with fromUser true, as a drag would; after running the host,
        // the service position is 3000 and the current time reads 0:03.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        host.run();
        assertEquals(3000, host.audioService.getPosition());
        assertEquals("0:03", AppHost.text(screen, R.id.time_current));
    }

    @Test
    public void controlsShowTheServiceState() {
        // The provider gives every source a duration of TRACK_MS and a 1000 ms preparation delay,
        // so a newly chosen track stays in Preparing until the looper advances one second.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(AppHost.TRACK_MS, 1000));
        AppHost.row(screen, 2).performClick();
        host.run();
        // Even while the track is preparing, the title already shows and the pause button is
        // visible.
        assertEquals(AudioService.PlayerState.Preparing, host.audioService.getState());
        assertEquals("Studio Live", AppHost.text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(host.audioService.isPlaying());

        TextView current = (TextView) screen.findViewById(R.id.time_current);
        // While paused, time_current blinks, so two reads 500 ms apart must show different
        // visibilities.
        host.click(screen, R.id.pause);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        int blink = current.getVisibility();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertTrue(blink != current.getVisibility());

        // Makes the row 1 URL fail to open; the title then shows unable_to_play with the track
        // name, the blink stops with the time visible, and the play button returns.
        AppHost.failToOpen("http://127.0.0.1:46217/audio/bell.mp3");
        AppHost.row(screen, 1).performClick();
        host.run();
        assertEquals(screen.getString(R.string.unable_to_play, "Studio Bell"), AppHost.text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, current.getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatFromIndicatorsAndMenuAreKept() {
        // Tapping the shuffle indicator shows a toast, writes SHUFFLE under PLAYLIST_MODE and sets
        // the service's mode; the menu item writes SEQUENTIAL.
        host.click(screen, R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", AppHost.modes(screen).getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getShuffleMode());
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", AppHost.modes(screen).getString("PLAYLIST_MODE", null));

        // Two taps from the launch mode reach ALL_TRACKS; the single-repeat menu item then writes
        // ONE_TRACK.
        host.click(screen, R.id.indicator_repeat);
        host.click(screen, R.id.indicator_repeat);
        assertEquals("ALL_TRACKS", AppHost.modes(screen).getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audioService.getRepeatMode());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        assertEquals("ONE_TRACK", AppHost.modes(screen).getString("REPEAT_MODE", null));

        // A new screen starts with the kept modes.
        host.click(screen, R.id.indicator_shuffle);
        // Shuffle was turned on again just before, so the plain new screen, built without the
        // launcher's intent, should start with SHUFFLE and ONE_TRACK taken from the kept
        // preferences.
        controller.pause().stop().destroy();
        Robolectric.buildActivity(Audio217303.class).setup();
        host.run();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getPlaylist().shuffleMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audioService.getRepeatMode());
    }

    @Test
    public void trackInfoForTheAssetAndTheRemoteFile() throws Exception {
        // Row 0 is the asset: the dialog shows its title and hides the stream status line.
        AlertDialog info = trackInfo(0);
        assertEquals("Studio Chime", AppHost.text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        info.getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Idling lets the dismissal run, after which the screen no longer reports an open
        // track-info dialog.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(screen.showingTrackInfo);
        // Registers an artist for the row 1 URL with the shadow retriever, so the next dialog
        // reads it into artist_text.
        ShadowMediaMetadataRetriever.addMetadata("http://127.0.0.1:46217/audio/bell.mp3",
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio Lab");
        info = trackInfo(1);
        assertEquals("Studio Bell", AppHost.text(info, R.id.title_text));
        assertEquals("Mivorio Lab", AppHost.text(info, R.id.artist_text));
    }

    @Test
    public void trackInfoForTheLiveStreamAndItsFailure() throws Exception {
        // For the live stream, the status line starts with the online text and includes the
        // bitrate formatted with 32.
        AlertDialog info = trackInfo(2);
        String status = AppHost.text(info, R.id.shoutcast_text);
        assertTrue(status, status.startsWith(screen.getString(R.string.metadata_status_online)));
        assertTrue(status, status.contains(screen.getString(R.string.metadata_bitrate, 32)));
        info.getButton(Dialog.BUTTON_POSITIVE).performClick();

        // start() returns the server, so start().stop() takes it down; the dialog still opens with
        // only the title, and the finally block restarts the server.
        LocalAudioServer.start().stop();
        try {
            info = trackInfo(2);
            assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
            assertEquals("Studio Live", AppHost.text(info, R.id.title_text));
        } finally {
            LocalAudioServer.start();
        }
    }

    @Test
    public void goToCurrentTrackAndTheKeptListPosition() {
        // Right after launch, this menu item only gives the no_current_track toast.
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        AppHost.row(screen, 2).performClick();
        host.run();
        // Pausing the screen writes listIndex, currentTrack and playerState to its private
        // preferences; after tapping row 2 these are 0, 2 and "Playing".
        controller.pause();
        SharedPreferences prefs = screen.getPreferences(Context.MODE_PRIVATE);
        assertEquals(0, prefs.getInt("listIndex", -1));
        assertEquals(2, prefs.getInt("currentTrack", -1));
        assertEquals("Playing", prefs.getString("playerState", null));
    }

    /** An unreadable asset or no pending item only drops the progress dialog on this screen. */
    @Test
    public void trackInfoErrorPaths() throws Exception {
        // Points the playlist folder at a name that does not exist, so the asset for row 0 cannot
        // be read; the progress dialog (id 3) is dropped and no info dialog shows.
        host.audioService.getPlaylist().folder = "missing";
        askTrackInfo(0);
        assertNull(shadowOf(screen).getDialogById(3));
        assertFalse(screen.showingTrackInfo);

        // Shows the progress dialog with no pending item; after idling it is gone.
        screen.showDialog(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(screen).getDialogById(3));

        // A stream URL that failed before is not asked again.
        screen.lastBadHtml = "http://127.0.0.1:46217/live";
        // With lastBadHtml already set to the stream URL, the dialog skips the status line and
        // shows only the title.
        AlertDialog info = trackInfo(2);
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals("Studio Live", AppHost.text(info, R.id.title_text));
    }

    /** Long-presses a row and picks "Track info" from its context menu. */
    private void askTrackInfo(int index) {
        // Robolectric's showDialog prepares a dialog only when it creates it; Android prepares it each time.
        screen.removeDialog(2);
        // Dialog 3 is removed along with dialog 2, so the progress dialog is prepared again for
        // this request.
        screen.removeDialog(3);
        // Long-presses the row and picks "Track info"; idling runs whatever work that posts.
        AppHost.pickTrackInfo(screen, AppHost.row(screen, index));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AlertDialog trackInfo(int index) throws Exception {
        askTrackInfo(index);
        // Waits until the screen reports its info dialog as shown, then takes the latest dialog as
        // that dialog.
        AppHost.idleUntil(() -> screen.showingTrackInfo);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }
}
