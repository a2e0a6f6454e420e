/*
 * Drives the Audio217317 screen under Robolectric, reaching it the way a user would, through its
 * row in MainDashboardActivity, and checks its list, playback, transport buttons, seek bar, modes,
 * track info and kept position. The local audio server is started once for the whole class. Each
 * test gets a new AppHost and a new screen from launch. A test acts on views or menu items, calls
 * host.run(), then reads both host.audioService and the screen's views. Tests that stop the server
 * restart it in a finally block, because the tests after them still need it.
 */
package com.mivorio.dev640283.app695426;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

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
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import localserver.LocalAudioServer;

@RunWith(RobolectricTestRunner.class)
public class Audio217317Test {
    /**
     * Remote file behind row 1. The same string keys the tags and the open failure that tests hand
     * to Robolectric's shadows, so it has to equal the URI the playlist holds for those fakes to
     * apply.
     */
    private static final String BELL = "http://127.0.0.1:46217/audio/bell.mp3";
    private AppHost host;
    private ActivityController<Audio217317> controller;
    private Audio217317 screen;

    @BeforeClass
    public static void startServer() {
        LocalAudioServer.start();
    }

    @Before
    public void launch() {
        // The host is built before the launch and run after it, so each test starts with the first
        // track already playing, as showsItsPlaylistAndPlaysTheFirstTrack expects.
        host = new AppHost();
        controller = fromLauncher();
        screen = controller.get();
        host.run();
    }

    /** Taps the screen's row in the launcher and starts the screen it asks for. */
    private ActivityController<Audio217317> fromLauncher() {
        MainDashboardActivity launcher = Robolectric.setupActivity(MainDashboardActivity.class);
        String[] screens = launcher.getResources().getStringArray(R.array.activity_000_screens);
        // The row position is the index of this class's name in the launcher's screen array, so
        // the array and the launcher list must share an order. A name missing from the array gives
        // position -1.
        AppStartTest.list(launcher).performItemClick(null, Arrays.asList(screens).indexOf(Audio217317.class.getName()), 0);
        // Built from the Intent the launcher really started, so whatever extras it carries reach
        // the screen. setup() takes the screen through to resumed.
        return Robolectric.buildActivity(Audio217317.class, shadowOf(launcher).getNextStartedActivity()).setup();
    }

    @Test
    public void showsItsPlaylistAndPlaysTheFirstTrack() {
        // Three rows: the asset at 0, the bell file at 1 and the live stream at 2, which is how
        // the other tests index them.
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Bench Bell", ((TextView) AppHost.row(screen, 1).findViewById(R.id.row_title)).getText().toString());
        assertTrue(host.audioService.isPlaying());
        assertEquals("Calibration Chime", AppHost.text(screen, R.id.track_title));
        // Play is hidden while a track plays. transportButtonsAndTheMenuStop shows it coming back
        // after a pause.
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void playsATappedRow() {
        AppHost.row(screen, 2).performClick();
        host.run();
        assertEquals("Lab Monitor Live", host.audioService.getCurrentItem().title);
        // Row 2 is the live stream, so the service reports streaming as well as playing.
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
        // Next from row 0 lands on row 1, and prev goes back to row 0.
        host.click(screen, R.id.next);
        assertEquals("Bench Bell", host.audioService.getCurrentItem().title);
        host.click(screen, R.id.prev);
        assertEquals("Calibration Chime", host.audioService.getCurrentItem().title);
        // Stop is a menu item, not a button. host.run() must follow before the service reads as
        // stopped and the title clears to an empty string.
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
        // Moves the main looper's clock 2.5 s ahead. The check allows 100 ms either side of 2000,
        // and 2000 ms is shown as 0:02.
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
        assertEquals(2000, seekBar.getProgress(), 100);
        assertEquals("0:02", AppHost.text(screen, R.id.time_current));

        // Calls the listener directly with fromUser true, as a drag would. The service then seeks
        // to 1000 ms, which shows as 0:01.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1000, true);
        host.run();
        assertEquals(1000, host.audioService.getPosition());
        assertEquals("0:01", AppHost.text(screen, R.id.time_current));
    }

    @Test
    public void controlsShowTheServiceStateAndAnError() {
        TextView current = (TextView) screen.findViewById(R.id.time_current);
        host.click(screen, R.id.pause);
        // While paused, the current time blinks: two samples 500 ms apart must differ in
        // visibility.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        int blink = current.getVisibility();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertTrue(blink != current.getVisibility());

        // Fakes an open failure for the bell's URI. Tapping its row then puts unable_to_play,
        // formatted with the track title, where the title goes, and brings play back.
        AppHost.failToOpen(BELL);
        AppHost.row(screen, 1).performClick();
        host.run();
        assertEquals(screen.getString(R.string.unable_to_play, "Bench Bell"), AppHost.text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatFromIndicatorsAndMenuAreKept() {
        // One tap turns shuffle on three ways at once: a toast, "SHUFFLE" stored under
        // PLAYLIST_MODE, and the service's mode.
        host.click(screen, R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", AppHost.modes(screen).getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getShuffleMode());
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", AppHost.modes(screen).getString("PLAYLIST_MODE", null));

        // Two taps on the repeat indicator reach ALL_TRACKS.
        host.click(screen, R.id.indicator_repeat);
        host.click(screen, R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audioService.getRepeatMode());
        // The menu choice is stored as "ONE_TRACK", the value the relaunch below expects to find.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        assertEquals("ONE_TRACK", AppHost.modes(screen).getString("REPEAT_MODE", null));

        // A new screen, on a new service, starts with the kept modes.
        controller.pause().stop().destroy();
        // The new screen is not kept in the screen field. Only its service, reached through the
        // new host, is checked.
        host = new AppHost();
        fromLauncher();
        host.run();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audioService.getPlaylist().repeatMode);
    }

    @Test
    public void trackInfoShowsTheTagsOfTheFiles() throws Exception {
        // Tags are keyed by the bell's URL. Artist, album and year should each come back in their
        // own view.
        ShadowMediaMetadataRetriever.addMetadata(BELL, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bench Crew");
        ShadowMediaMetadataRetriever.addMetadata(BELL, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Lab Tests");
        ShadowMediaMetadataRetriever.addMetadata(BELL, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        AlertDialog info = trackInfo(1);
        assertEquals("Bench Bell", AppHost.text(info, R.id.title_text));
        assertEquals("Bench Crew", AppHost.text(info, R.id.artist_text));
        assertEquals("Lab Tests", AppHost.text(info, R.id.album_text));
        assertEquals("2019", AppHost.text(info, R.id.year_text));
        AppHost.close(info);
        // Closing the dialog clears showingTrackInfo, so trackInfo can wait on it again for the
        // next row.
        assertFalse(screen.showingTrackInfo);

        // The asset has no tags: its sections are hidden, not left with the bell's.
        info = trackInfo(0);
        assertEquals("Calibration Chime", AppHost.text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.year_text).getVisibility());
        AppHost.close(info);

        // Tags that cannot be read leave the item's title and description alone.
        ShadowMediaMetadataRetriever.addException(org.robolectric.shadows.util.DataSource.toDataSource(BELL), new IllegalArgumentException());
        info = trackInfo(1);
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
        assertEquals("A struck bell recorded on the test bench.", AppHost.text(info, R.id.description_text));
    }

    @Test
    public void anAssetThatCannotBeOpenedOnlyClosesTheProgress() throws Exception {
        // Pointing the playlist at a folder that does not exist makes the asset at row 0
        // impossible to open.
        host.audioService.getPlaylist().folder = "missing";
        openTrackInfo(0);
        // The progress dialog is removed (in Robolectric, forgotten but not hidden) and no info follows.
        assertNull(shadowOf(screen).getDialogById(3));
        assertFalse(screen.showingTrackInfo);
        assertNull(shadowOf(screen).getDialogById(2));
    }

    @Test
    public void trackInfoForTheLiveStreamAndItsRememberedFailure() throws Exception {
        AlertDialog info = trackInfo(2);
        String status = AppHost.text(info, R.id.shoutcast_text);
        // The live row's status starts with the online text and includes the 32 kbps bitrate
        // reported by the local server.
        assertTrue(status, status.startsWith(screen.getString(R.string.metadata_status_online)) && status.contains("32 kbps"));
        AppHost.close(info);

        // Stops the server, so the next lookup of the stream fails. The finally block restarts it
        // for the tests after this one.
        LocalAudioServer.start().stop();
        try {
            info = trackInfo(2);
            assertEquals("Lab Monitor Live", AppHost.text(info, R.id.title_text));
            assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
            AppHost.close(info);
        } finally {
            LocalAudioServer.start();
        }
        // The failed stream is not asked again: its info opens at once without a status.
        screen.removeDialog(2);
        openTrackInfo(2);
        assertTrue(screen.showingTrackInfo);
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void goToCurrentTrackAndTheKeptListPosition() {
        // Asked before any row is tapped, the menu answers with the no_current_track toast.
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        AppHost.row(screen, 1).performClick();
        host.run();
        // The values are read after pause, so the screen must have written listIndex, currentTrack
        // and playerState by then. getPreferences uses a file private to this activity.
        controller.pause();
        SharedPreferences prefs = screen.getPreferences(Context.MODE_PRIVATE);
        assertEquals(0, prefs.getInt("listIndex", -1));
        assertEquals(1, prefs.getInt("currentTrack", -1));
        assertEquals("Playing", prefs.getString("playerState", null));
    }

    /** Long-presses a row and picks "Track info" from its context menu. */
    private void openTrackInfo(int index) {
        AppHost.pickTrackInfo(screen, AppHost.row(screen, index));
        // Idles the main looper so the menu's work can post before the caller checks the result.
        AppHost.idle();
    }

    private AlertDialog trackInfo(int index) throws Exception {
        // Hands AppHost the action that opens the info and the flag that marks it shown, and
        // receives the dialog it waits for.
        return AppHost.trackInfo(screen, () -> openTrackInfo(index), () -> screen.showingTrackInfo);
    }
}
