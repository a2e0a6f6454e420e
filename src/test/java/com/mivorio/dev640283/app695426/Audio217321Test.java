/*
 * Runs the Audio217321 screen under Robolectric with its three rows: the asset "Chime Check", the
 * remote bell "Bell Check" and the live "Line Check". The tests check playback, transport buttons,
 * the seek bar, the blinking time, preparing and failure states, modes kept across screens, track
 * info and the kept list position. The local server starts once for the class, and each test gets
 * a new AppHost and a screen set up directly. Track-info tests open the dialog through the row's
 * long-press menu and wait on showingTrackInfo.
 */
package com.mivorio.dev640283.app695426;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import localserver.LocalAudioServer;

@RunWith(RobolectricTestRunner.class)
public class Audio217321Test {
    /**
     * The bell's URI. It keys faked tags, faked tag errors and the preparation delay below.
     */
    private static final String BELL = "http://127.0.0.1:46217/audio/bell.mp3";
    private AppHost host;
    private ActivityController<Audio217321> controller;
    private Audio217321 screen;

    @BeforeClass
    public static void startServer() {
        LocalAudioServer.start();
    }

    @Before
    public void launch() {
        host = new AppHost();
        controller = Robolectric.buildActivity(Audio217321.class).setup();
        screen = controller.get();
        // Runs the host after setup, so each test starts with "Chime Check" already playing.
        host.run();
    }

    @Test
    public void showsItsPlaylist() {
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Bell Check", ((TextView) AppHost.row(screen, 1).findViewById(R.id.row_title)).getText().toString());
    }

    @Test
    public void playsTheFirstTrackOnAFreshLaunch() {
        // A fresh launch plays row 0, with pause shown and play hidden.
        assertTrue(host.audioService.isPlaying());
        assertEquals("Chime Check", host.audioService.getCurrentItem().title);
        assertEquals("Chime Check", AppHost.text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, visibility(R.id.pause));
        assertEquals(View.GONE, visibility(R.id.play));
    }

    @Test
    public void playsATappedRow() {
        AppHost.row(screen, 1).performClick();
        host.run();
        assertEquals("Bell Check", host.audioService.getCurrentItem().title);
        // Row 1 counts as streaming even though it is a remote file, not the live row.
        assertTrue(host.audioService.isStreaming());
        assertTrue(host.audioService.isPlaying());
    }

    @Test
    public void transportButtonsAndTheMenuStop() {
        host.click(screen, R.id.pause);
        assertTrue(host.audioService.isPaused());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        host.click(screen, R.id.play);
        assertTrue(host.audioService.isPlaying());
        assertEquals("Chime Check", host.audioService.getCurrentItem().title);
        host.click(screen, R.id.next);
        assertEquals("Bell Check", host.audioService.getCurrentItem().title);
        host.click(screen, R.id.prev);
        assertEquals("Chime Check", host.audioService.getCurrentItem().title);
        shadowOf(screen).clickMenuItem(R.id.stop);
        host.run();
        assertTrue(host.audioService.isStopped());
        assertEquals("", AppHost.text(screen, R.id.track_title));
        // Stopping also resets the current time to 0:00.
        assertEquals("0:00", AppHost.text(screen, R.id.time_current));
    }

    @Test
    public void seekBarFollowsPlaybackAndDraggingSeeks() {
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(AppHost.TRACK_MS, seekBar.getMax());
        assertEquals("0:04", AppHost.text(screen, R.id.time_total));
        // One second of looper time gives 1000 ± 100 ms, shown as 0:01. A drag reported with
        // fromUser true seeks to 3000, shown as 0:03.
        ShadowLooper.idleMainLooper(1, SECONDS);
        assertEquals(1000, seekBar.getProgress(), 100);
        assertEquals("0:01", AppHost.text(screen, R.id.time_current));

        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        host.run();
        assertEquals(3000, host.audioService.getPosition());
        assertEquals("0:03", AppHost.text(screen, R.id.time_current));
    }

    @Test
    public void controlsShowTheServiceState() {
        TextView current = (TextView) screen.findViewById(R.id.time_current);
        host.click(screen, R.id.pause);
        // While paused, two samples of the current time's visibility, taken 500 ms apart, must
        // differ.
        ShadowLooper.idleMainLooper(500, MILLISECONDS);
        int blink = current.getVisibility();
        ShadowLooper.idleMainLooper(500, MILLISECONDS);
        assertTrue(blink != current.getVisibility());

        // The bell takes two seconds to prepare.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(AppHost.TRACK_MS,
                source.equals(DataSource.toDataSource(BELL)) ? 2000 : 0));
        AppHost.row(screen, 1).performClick();
        host.run();
        assertEquals(AudioService.PlayerState.Preparing, host.audioService.getState());
        assertEquals("Bell Check", AppHost.text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, visibility(R.id.pause));
        ShadowLooper.idleMainLooper(2, SECONDS);
        assertTrue(host.audioService.isPlaying());

        // An open failure on the live URI makes row 2 show unable_to_play with "Line Check" and
        // leaves the service stopped.
        AppHost.failToOpen("http://127.0.0.1:46217/live");
        AppHost.row(screen, 2).performClick();
        host.run();
        assertEquals(screen.getString(R.string.unable_to_play, "Line Check"), AppHost.text(screen, R.id.track_title));
        assertTrue(host.audioService.isStopped());
        assertEquals(View.VISIBLE, visibility(R.id.play));
    }

    @Test
    public void shuffleAndRepeatFromIndicatorsAndMenuAreKept() {
        host.click(screen, R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", AppHost.modes(screen).getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getShuffleMode());
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", AppHost.modes(screen).getString("PLAYLIST_MODE", null));

        host.click(screen, R.id.indicator_repeat);
        // The first tap on the repeat indicator toasts repeating the current song. The second
        // reaches ALL_TRACKS, and the menu then stores "OFF".
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        host.click(screen, R.id.indicator_repeat);
        assertEquals("ALL_TRACKS", AppHost.modes(screen).getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audioService.getRepeatMode());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_off);
        assertEquals("OFF", AppHost.modes(screen).getString("REPEAT_MODE", null));

        // A new screen starts with the kept modes.
        host.click(screen, R.id.indicator_shuffle);
        controller.pause().stop().destroy();
        Audio217321 next = Robolectric.buildActivity(Audio217321.class).setup().get();
        host.run();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getPlaylist().shuffleMode);
        next.finish();
    }

    @Test
    public void trackInfoForTheAssetAndTheRemoteFileShowsItsTags() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(BELL, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Studio");
        AlertDialog info = trackInfo(0);
        assertEquals("Chime Check", AppHost.text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        // Pressing the positive button closes the asset's info before the bell's info is opened.
        info.getButton(Dialog.BUTTON_POSITIVE).performClick();
        info = trackInfo(1);
        assertEquals("Bell Check", AppHost.text(info, R.id.title_text));
        assertEquals("A single bell from the studio server.", AppHost.text(info, R.id.description_text));
        assertEquals("Studio", AppHost.text(info, R.id.artist_text));
    }

    @Test
    public void unreadableTagsShowTheErrorAsTheDescription() throws Exception {
        // Here, unlike Audio217317, a tag read that throws replaces the description with
        // error_getting_track_info.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(BELL), new IllegalArgumentException());
        AlertDialog info = trackInfo(1);
        assertEquals("Bell Check", AppHost.text(info, R.id.title_text));
        assertEquals(screen.getString(R.string.error_getting_track_info), AppHost.text(info, R.id.description_text));
    }

    @Test
    public void trackInfoForTheLiveStreamAndItsFailureToastedOnce() throws Exception {
        AlertDialog info = trackInfo(2);
        String status = AppHost.text(info, R.id.shoutcast_text);
        assertTrue(status, status.startsWith(screen.getString(R.string.metadata_status_online)));
        assertTrue(status, status.contains(screen.getString(R.string.metadata_bitrate, 32)));
        info.getButton(Dialog.BUTTON_POSITIVE).performClick();

        String error = screen.getString(R.string.error_getting_track_info);
        // Stops the server so the stream lookup fails. The test waits for the error toast and
        // expects no info dialog and no progress dialog left.
        LocalAudioServer.start().stop();
        try {
            pickTrackInfo(2);
            AppHost.idleUntil(() -> error.equals(ShadowToast.getTextOfLatestToast()));
            assertFalse(screen.showingTrackInfo);
            assertEquals(null, shadowOf(screen).getDialogById(3));

            // The same stream is not asked again: its dialog opens at once, without the status.
            info = trackInfo(2);
            assertEquals("Line Check", AppHost.text(info, R.id.title_text));
            assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
            // The second open of the same stream shows the dialog without a status and adds no
            // second toast.
            assertEquals(1, ShadowToast.shownToastCount());
        } finally {
            LocalAudioServer.start();
        }
    }

    @Test
    public void goToCurrentTrackAndTheKeptListPosition() {
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        // Before any row is tapped, the menu gives the no_current_track toast.
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        AppHost.row(screen, 1).performClick();
        host.run();
        // After the pause, the activity's own preferences hold list index 0, current track 1 and
        // state "Playing".
        controller.pause();
        SharedPreferences prefs = screen.getPreferences(Context.MODE_PRIVATE);
        assertEquals(0, prefs.getInt("listIndex", -1));
        assertEquals(1, prefs.getInt("currentTrack", -1));
        assertEquals("Playing", prefs.getString("playerState", null));
    }

    /** Long-presses a row and picks "Track info". */
    private void pickTrackInfo(int index) {
        // Robolectric's showDialog prepares a dialog only when it creates it.
        screen.removeDialog(2);
        AppHost.pickTrackInfo(screen, AppHost.row(screen, index));
    }

    /** Picks "Track info" for a row and waits for the info dialog. */
    private AlertDialog trackInfo(int index) throws Exception {
        // This does not go through pickTrackInfo, so dialog 2 is not removed before the pick.
        return AppHost.trackInfo(screen, () -> AppHost.pickTrackInfo(screen, AppHost.row(screen, index)), () -> screen.showingTrackInfo);
    }

    private int visibility(int id) {
        return screen.findViewById(id).getVisibility();
    }
}
