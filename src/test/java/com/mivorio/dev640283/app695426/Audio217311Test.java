/*
 * Drives the Audio217311 activity under Robolectric against a local audio server. It checks that
 * the manager expands a feed into a four-row list, saves it and reloads or re-expands it, and
 * recovers from an unreachable feed. It also checks that playback, the transport buttons, the
 * seekbar, the modes, track info and the kept list position work on the result. launch(run) sets
 * the controller and screen and, when run is true, lets the host finish the expansion; tests that
 * step through the expansion pass false and use runNext. episode() finds the tone's row by URI
 * instead of a fixed index.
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
import android.os.Looper;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;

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
import org.robolectric.shadows.util.DataSource;

import java.util.concurrent.TimeUnit;

import localserver.LocalAudioServer;

/** An expandable screen: an asset, a live stream and a feed whose episodes its manager fetches. */
@RunWith(RobolectricTestRunner.class)
public class Audio217311Test {
    /**
     * File the expanded list is saved to; the staleness test backdates its timestamp and writes it
     * back.
     */
    private static final String FILE = "Audio217311_playlist.json";
    /**
     * URI of the tone episode, used to find its row and as the key for shadowed metadata and
     * failures.
     */
    private static final String EPISODE = "http://127.0.0.1:46217/audio/tone.mp3";
    private AppHost host;
    private ActivityController<Audio217311> controller;
    private Audio217311 screen;

    @BeforeClass
    public static void startServer() {
        // Started once for the class; tests that stop it restart it in finally.
        LocalAudioServer.start();
    }

    @Before
    public void setUp() {
        host = new AppHost();
    }

    private void launch(boolean run) {
        controller = Robolectric.buildActivity(Audio217311.class).setup();
        screen = controller.get();
        // Passing false leaves the expansion queued, so a test can step it or check its status
        // midway.
        if (run) host.run();
    }

    @Test
    public void aFirstLaunchExpandsTheFeedWithTheSpinnerAndPlaysTheFirstTrack() {
        launch(false);
        // One step starts the manager; the spinner then stays expanded until host.run() completes
        // the expansion.
        host.runNext();
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        assertTrue(MenuItemCompat.isActionViewExpanded(refresh));
        host.run();
        assertFalse(MenuItemCompat.isActionViewExpanded(refresh));
        // Four rows, of which row 1 is the live stream.
        assertEquals(4, AppHost.list(screen).getAdapter().getItemCount());
        assertEquals("Digest Live", AppHost.text(AppHost.scrolledRow(screen, 1).findViewById(R.id.row_title)));
        assertEquals(PlaylistStatus.SAVED, Audio217311_PlaylistManager.getStatus(screen));
        assertTrue(host.audioService.isPlaying());
        assertEquals("Digest Chime", AppHost.text(screen, R.id.track_title));
    }

    @Test
    public void aLaterLaunchLoadsTheSavedListWithinADayAndExpandsAnOlderOneAgain() throws Exception {
        launch(true);
        controller.pause().stop().destroy();
        host.run();
        // Within a day the list comes from the file: no feed is fetched, even with the server down.
        LocalAudioServer.start().stop();
        try {
            launch(true);
            assertEquals(4, AppHost.list(screen).getAdapter().getItemCount());
        } finally {
            LocalAudioServer.start();
        }
        controller.pause().stop().destroy();
        host.run();
        Playlist old = AppHost.saved(host.app, FILE).toPlaylist(host.app);
        // One day is 86,400,000 ms, so the saved list becomes two days old and the next launch
        // finds it STALE.
        old.timestamp -= 2 * 86400000L;
        new Playlist.PlaylistFile(old).save(host.app, FILE);
        launch(false);
        // After one step the stale file has been found but the feed not yet fetched.
        host.runNext();
        assertEquals(PlaylistStatus.STALE, Audio217311_PlaylistManager.getStatus(screen));
        host.run();
        assertEquals(4, AppHost.list(screen).getAdapter().getItemCount());
        // A timestamp within the last 60,000 ms shows that the fresh expansion rewrote the file.
        assertTrue(AppHost.saved(host.app, FILE).timestamp > System.currentTimeMillis() - 60000);
    }

    @Test
    public void anUnreachableFeedLeavesTheScreenUsableAndRefreshExpandsIt() {
        LocalAudioServer.start().stop();
        try {
            launch(true);
        } finally {
            LocalAudioServer.start();
        }
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio217311_PlaylistManager.getStatus(screen));
        assertFalse(MenuItemCompat.isActionViewExpanded(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh)));
        // With nothing expanded, next has no playlist to move through and toasts
        // error_no_playlist.
        host.click(screen, R.id.next);
        assertEquals(screen.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
        // With the server back up, refresh expands the list and saves it again.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        host.run();
        assertEquals(4, AppHost.list(screen).getAdapter().getItemCount());
        assertEquals(PlaylistStatus.SAVED, Audio217311_PlaylistManager.getStatus(screen));
    }

    @Test
    public void playsATappedRow() {
        launch(true);
        // The tone is a URL, so the service reports streaming once it plays.
        AppHost.scrolledRow(screen, episode()).performClick();
        host.run();
        assertEquals(EPISODE, host.audioService.getCurrentItem().uri);
        assertTrue(host.audioService.isStreaming());
        assertTrue(host.audioService.isPlaying());
    }

    @Test
    public void transportButtonsAndTheMenuStop() {
        launch(true);
        host.click(screen, R.id.pause);
        assertTrue(host.audioService.isPaused());
        host.click(screen, R.id.play);
        assertTrue(host.audioService.isPlaying());
        // next from the asset reaches the live stream at row 1, and prev returns.
        host.click(screen, R.id.next);
        assertEquals("Digest Live", host.audioService.getCurrentItem().title);
        host.click(screen, R.id.prev);
        assertEquals("Digest Chime", host.audioService.getCurrentItem().title);
        shadowOf(screen).clickMenuItem(R.id.stop);
        host.run();
        assertTrue(host.audioService.isStopped());
        assertEquals("", AppHost.text(screen, R.id.track_title));
    }

    @Test
    public void seekBarFollowsPlaybackAndDraggingSeeks() {
        launch(true);
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(AppHost.TRACK_MS, seekBar.getMax());
        assertEquals("0:04", AppHost.text(screen, R.id.time_total));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The delta of 100 lets the progress land anywhere from 900 to 1100 after one second.
        assertEquals(1000, seekBar.getProgress(), 100);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        host.run();
        assertEquals(3000, host.audioService.getPosition());
        assertEquals("0:03", AppHost.text(screen, R.id.time_current));
    }

    @Test
    public void controlsShowTheServiceState() {
        launch(true);
        View current = screen.findViewById(R.id.time_current);
        host.click(screen, R.id.pause);
        // While paused, the time blinks, so samples 500 ms apart differ in visibility.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        int blink = current.getVisibility();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertTrue(blink != current.getVisibility());

        AppHost.failToOpen(EPISODE);
        AppHost.scrolledRow(screen, episode()).performClick();
        host.run();
        // The expected message uses the title of the row that episode() finds, so the check holds
        // whatever title the feed gives the tone.
        String title = ((PlaylistAdapter) AppHost.list(screen).getAdapter()).getItem(episode()).title;
        assertEquals(screen.getString(R.string.unable_to_play, title), AppHost.text(screen, R.id.track_title));
        assertTrue(host.audioService.isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatFromIndicatorsAndMenuAreKept() {
        launch(true);
        host.click(screen, R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getShuffleMode());
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", AppHost.modes(screen).getString("PLAYLIST_MODE", null));
        // Two taps of the repeat indicator give ALL_TRACKS, which is stored at once.
        host.click(screen, R.id.indicator_repeat);
        host.click(screen, R.id.indicator_repeat);
        assertEquals("ALL_TRACKS", AppHost.modes(screen).getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audioService.getRepeatMode());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_off);
        assertEquals("OFF", AppHost.modes(screen).getString("REPEAT_MODE", null));
        // A new screen starts with the kept modes.
        host.click(screen, R.id.indicator_shuffle);
        controller.pause().stop().destroy();
        // The relaunched screen's playlist starts with the SHUFFLE set just before the old one was
        // destroyed.
        launch(true);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getPlaylist().shuffleMode);
    }

    @Test
    public void trackInfoForTheAssetAndTheEpisodeShowsItsTags() throws Exception {
        launch(true);
        AlertDialog info = trackInfo(0);
        assertEquals("Digest Chime", AppHost.text(info, R.id.title_text));
        assertEquals(View.VISIBLE, info.findViewById(R.id.description_text).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        info.getButton(Dialog.BUTTON_POSITIVE).performClick();
        // The metadata shadow is keyed by the tone's data source, so its artist tag shows in that
        // episode's info.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(EPISODE),
                android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio Lab");
        info = trackInfo(episode());
        // The episode's info keeps its description while adding the artist tag.
        assertEquals(View.VISIBLE, info.findViewById(R.id.description_text).getVisibility());
        assertEquals("Mivorio Lab", AppHost.text(info, R.id.artist_text));
    }

    @Test
    public void trackInfoForTheLiveStreamAndItsFailure() throws Exception {
        launch(true);
        AlertDialog info = trackInfo(1);
        String status = AppHost.text(info, R.id.shoutcast_text);
        assertTrue(status, status.startsWith(screen.getString(R.string.metadata_status_online)));
        assertTrue(status, status.contains(screen.getString(R.string.metadata_bitrate, 32)));
        info.getButton(Dialog.BUTTON_POSITIVE).performClick();
        LocalAudioServer.start().stop();
        try {
            // With the server down, the stream's info hides the status line and keeps its title.
            info = trackInfo(1);
            assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
            assertEquals("Digest Live", AppHost.text(info, R.id.title_text));
        } finally {
            LocalAudioServer.start();
        }
    }

    @Test
    public void theProgressDialogWithNoItemOrAnUnreadableAssetJustCloses() {
        launch(true);
        // With no trackInfoItem set, the progress dialog closes on the next looper pass.
        screen.showDialog(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(screen).getDialogById(3));
        // An asset named missing.mp3 cannot be opened: the dialog closes, trackInfoItem is cleared
        // and no info shows.
        screen.trackInfoItem = new AudioItem(AudioItem.TrackType.ASSET, "missing.mp3", "Missing", null);
        screen.showDialog(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(screen).getDialogById(3));
        assertNull(screen.trackInfoItem);
        assertFalse(screen.showingTrackInfo);
    }

    @Test
    public void goToCurrentTrackAndTheKeptListPosition() {
        launch(true);
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        AppHost.scrolledRow(screen, 1).performClick();
        host.run();
        // The kept position is read after pause: list index 0, current track 1 (the tapped stream)
        // and Playing.
        controller.pause();
        SharedPreferences prefs = screen.getPreferences(Context.MODE_PRIVATE);
        assertEquals(0, prefs.getInt("listIndex", -1));
        assertEquals(1, prefs.getInt("currentTrack", -1));
        assertEquals("Playing", prefs.getString("playerState", null));
    }

    /** Long-presses a row, picks "Track info" from its context menu and waits for the info dialog. */
    private AlertDialog trackInfo(int index) throws Exception {
        // The first lambda opens the info through the row's context menu; the second is the
        // condition waited on before the dialog is returned.
        return AppHost.trackInfo(screen, () -> AppHost.pickTrackInfo(screen, AppHost.scrolledRow(screen, index)), () -> screen.showingTrackInfo);
    }

    private int episode() {
        PlaylistAdapter adapter = (PlaylistAdapter) AppHost.list(screen).getAdapter();
        // Scans from the last row down and returns the first index whose URI equals EPISODE, or -1
        // when none matches; with four rows whose last URI is EPISODE it returns 3 without
        // looping.
        int i = adapter.getItemCount() - 1;
        while (i >= 0 && !EPISODE.equals(adapter.getItem(i).uri)) i--;
        return i;
    }
}
