/*
 * Robolectric tests for the Audio217314 activity. Its list is built by an expand step that goes
 * through Audio217314_PlaylistManager and is saved to Audio217314_playlist.json. Here launch only
 * builds the activity, and each test chooses when to call host.runNext() or host.run(). That lets
 * a test look at the screen between the first started intent and the finished expansion, while
 * ready() does both steps for tests that need a settled screen. Expected values for a row come
 * from the adapter through item(). Track-info checks use the trackInfo, requestInfo and info chain
 * with the m_showingTrackInfo flag.
 */
package com.mivorio.dev640283.app695426;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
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

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import localserver.LocalAudioServer;

/** The expandable screen Audio217314: an asset, the live stream and the feed's two episodes. */
@RunWith(RobolectricTestRunner.class)
public class Audio217314Test {
    /**
     * Name of the saved playlist file, which the staleness test reads back and rewrites with an
     * older timestamp.
     */
    private static final String FILE = "Audio217314_playlist.json";
    private static final InetAddress LOCALHOST = InetAddress.getLoopbackAddress();
    private AppHost host;
    private ActivityController<Audio217314> controller;
    private Audio217314 screen;

    @BeforeClass
    public static void startServer() {
        LocalAudioServer.start();
    }

    /**
     * Only the host is made here; each test builds the activity itself through launch or ready, so
     * it can decide when queued work runs.
     */
    @Before
    public void setUp() {
        host = new AppHost();
    }

    @Test
    public void aFirstLaunchExpandsTheFeedWithTheSpinnerAndPlaysTheFirstTrack() {
        launch();
        // runNext() returns the first started intent, which must target the playlist manager. The
        // spinner is checked while the rest of the work waits and again after host.run().
        assertEquals(Audio217314_PlaylistManager.class.getName(), host.runNext().getComponent().getClassName());
        assertTrue(AppHost.spinning(screen));
        host.run();
        assertFalse(AppHost.spinning(screen));
        assertEquals(4, AppHost.list(screen).getAdapter().getItemCount());
        assertEquals("Night Shift Radio", ((TextView) AppHost.scrolledRow(screen, 1).findViewById(R.id.row_title)).getText().toString());
        // After expansion the status is SAVED, four rows show, and the first row is playing.
        assertEquals(PlaylistStatus.SAVED, Audio217314_PlaylistManager.readStatus(screen));
        assertTrue(host.audioService.isPlaying());
        assertEquals("Shift Bell", AppHost.text(screen, R.id.track_title));
    }

    @Test
    public void theSavedListIsLoadedWithinADayAndExpandedAgainWhenOlder() throws Exception {
        // The first launch expands and saves. A second launch with the saved file still fresh must
        // start no intent whose action ends in .action.EXPAND, yet still show four rows.
        ready();
        controller.pause().stop().destroy();
        host.run();
        launch();
        // Each started intent is taken one at a time so its action can be checked; the loop ends
        // when runNext returns null.
        for (Intent started; (started = host.runNext()) != null; ) {
            assertFalse(started.getAction().endsWith(".action.EXPAND"));
        }
        assertEquals(4, AppHost.list(screen).getAdapter().getItemCount());
        controller.pause().stop().destroy();
        host.run();
        // The saved playlist is read back, its timestamp moved back two days (2 * 86400000 ms),
        // and saved again. The next launch then reports STALE after its first started intent and
        // expands once more.
        Playlist old = AppHost.saved(host.app, FILE).toPlaylist(host.app);
        old.timestamp -= 2 * 86400000L;
        new Playlist.PlaylistFile(old).save(host.app, FILE);
        launch();
        host.runNext();
        assertEquals(PlaylistStatus.STALE, Audio217314_PlaylistManager.readStatus(screen));
        host.run();
        assertEquals(4, AppHost.list(screen).getAdapter().getItemCount());
        // The rewritten file's timestamp must fall within the last 60000 ms, which shows the new
        // expansion saved it again.
        assertTrue(AppHost.saved(host.app, FILE).timestamp > System.currentTimeMillis() - 60000);
    }

    @Test
    public void anUnreachableFeedLeavesTheScreenUsableAndRefreshFromTheMenuExpandsAgain() throws Exception {
        // The feed is fetched through a closed local port; the shared server keeps running.
        ServerSocket closed = new ServerSocket(0, 1, LOCALHOST);
        closed.close();
        // The proxy points at the port just closed, so any connection sent through it fails.
        Proxy nowhere = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(LOCALHOST, closed.getLocalPort()));
        ProxySelector direct = ProxySelector.getDefault();
        // Only URLs whose path ends in /feed.xml go through that proxy; every other URL connects
        // directly, so the shared server stays reachable.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(uri.getPath().endsWith("/feed.xml") ? nowhere : Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        try {
            ready();
        } finally {
            // The default selector is put back in finally, so a failing ready() cannot leave the
            // dead proxy in place for later tests.
            ProxySelector.setDefault(direct);
        }
        // The failed expansion leaves ERROR_EXPANDING with the spinner off. With the proxy gone,
        // refresh from the menu expands again, giving four rows and playback.
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio217314_PlaylistManager.readStatus(screen));
        assertFalse(AppHost.spinning(screen));
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertTrue(AppHost.spinning(screen));
        host.run();
        assertFalse(AppHost.spinning(screen));
        assertEquals(4, AppHost.list(screen).getAdapter().getItemCount());
        assertTrue(host.audioService.isPlaying());
    }

    @Test
    public void transportButtonsAndTheMenuStop() {
        ready();
        host.click(screen, R.id.pause);
        assertTrue(host.audioService.isPaused());
        host.click(screen, R.id.play);
        assertTrue(host.audioService.isPlaying());
        // Next from Shift Bell reaches Night Shift Radio, the second row, so the click order fixes
        // the titles checked.
        host.click(screen, R.id.next);
        assertEquals("Night Shift Radio", host.audioService.getCurrentItem().title);
        host.click(screen, R.id.prev);
        assertEquals("Shift Bell", host.audioService.getCurrentItem().title);
        shadowOf(screen).clickMenuItem(R.id.stop);
        host.run();
        assertTrue(host.audioService.isStopped());
        assertEquals("", AppHost.text(screen, R.id.track_title));
    }

    @Test
    public void seekBarFollowsPlaybackAndDraggingSeeks() {
        ready();
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(AppHost.TRACK_MS, seekBar.getMax());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(1000, seekBar.getProgress(), 100);
        // The two labels are joined so that current and total time are checked in one assertion.
        assertEquals("0:01 0:04", AppHost.text(screen, R.id.time_current) + " " + AppHost.text(screen, R.id.time_total));
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        host.run();
        assertEquals(3000, host.audioService.getPosition());
        assertEquals("0:03", AppHost.text(screen, R.id.time_current));
    }

    @Test
    public void aTappedRowPlaysAndTheControlsShowTheServiceState() {
        ready();
        // Every source now takes 1000 ms to prepare, which is why the tapped row is still
        // Preparing straight after the tap.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(AppHost.TRACK_MS, 1000));
        AppHost.scrolledRow(screen, 2).performClick();
        host.run();
        // Expected values come from the adapter's item at row 2, so the check does not rely on
        // fixed episode titles.
        assertEquals(item(2).uri, host.audioService.getCurrentItem().uri);
        assertEquals(AudioService.PlayerState.Preparing, host.audioService.getState());
        assertEquals(item(2).title, AppHost.text(screen, R.id.track_title));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(host.audioService.isPlaying());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        TextView current = (TextView) screen.findViewById(R.id.time_current);
        host.click(screen, R.id.pause);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        int blink = current.getVisibility();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertTrue(blink != current.getVisibility());

        // item(1) is the live stream. Making its URI fail to open checks the error title, the
        // stopped service, and that the label left blinking earlier is made visible.
        AppHost.failToOpen(item(1).uri);
        AppHost.scrolledRow(screen, 1).performClick();
        host.run();
        assertEquals(screen.getString(R.string.unable_to_play, "Night Shift Radio"), AppHost.text(screen, R.id.track_title));
        assertTrue(host.audioService.isStopped());
        assertEquals(View.VISIBLE, current.getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatFromIndicatorsAndMenuAreKept() {
        ready();
        host.click(screen, R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getShuffleMode());
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", AppHost.modes(screen).getString("PLAYLIST_MODE", null));
        // Two taps on the repeat indicator reach repeat-all, whose toast is then checked.
        host.click(screen, R.id.indicator_repeat);
        host.click(screen, R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audioService.getRepeatMode());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        assertEquals("ONE_TRACK", AppHost.modes(screen).getString("REPEAT_MODE", null));

        // Shuffle is switched on again before teardown; after ready() the service playlist must
        // hold SHUFFLE and the ONE_TRACK mode set from the menu.
        host.click(screen, R.id.indicator_shuffle);
        controller.pause().stop().destroy();
        host.run();
        ready();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getPlaylist().shuffleMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audioService.getPlaylist().repeatMode);
    }

    @Test
    public void trackInfoForTheAssetTheLiveStreamAndAnEpisode() throws Exception {
        ready();
        AlertDialog info = trackInfo(0);
        assertEquals("Shift Bell", AppHost.text(info, R.id.title_text));
        assertEquals("The bell that opens the night shift, bundled with the app.", AppHost.text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        close(info);
        String status = AppHost.text(trackInfo(1), R.id.shoutcast_text);
        assertTrue(status, status.startsWith(screen.getString(R.string.metadata_status_online)));
        assertTrue(status, status.contains(screen.getString(R.string.metadata_bitrate, 32)));
        // Only the status text of the live stream's dialog was kept, so the dialog to close is
        // taken from ShadowDialog.
        close(ShadowDialog.getLatestDialog());
        // This screen's file listener shows the tags it reads.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(item(2).uri),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Night Shift Crew");
        // Only the artist tag is registered for the episode's data source, so the artist field
        // shows it and the album line stays hidden.
        info = trackInfo(2);
        assertEquals("Night Shift Crew", AppHost.text(info, R.id.artist_text));
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
    }

    @Test
    public void trackInfoFailures() throws Exception {
        ready();
        // A stream whose server is gone shows the item alone, and is not asked again.
        ServerSocket gone = new ServerSocket(0, 1, LOCALHOST);
        // Closing the socket straight after binding leaves a loopback port that nothing in this
        // test listens on.
        gone.close();
        AudioItem offAir = new AudioItem(AudioItem.TrackType.LIVE, "http://127.0.0.1:" + gone.getLocalPort(), "Off Air", "Closed.");
        AlertDialog info = requestInfo(offAir);
        assertEquals("Off Air", AppHost.text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals(offAir.uri, screen.m_lastBadHtml);
        close(info);
        // After dialog 2 is removed, the same item is asked for again. Its URI was just recorded
        // in m_lastBadHtml, so no task may start, yet the info flag must still become true.
        screen.removeDialog(2);
        screen.m_pendingTrackItem = offAir;
        screen.showDialog(3);
        assertNull(screen.m_trackInfoTask);
        AppHost.idleUntil(() -> screen.m_showingTrackInfo);
        close(ShadowDialog.getLatestDialog());

        // An asset that cannot be opened shows the item alone.
        info = requestInfo(new AudioItem(AudioItem.TrackType.ASSET, "missing.mp3", "Lost Bell", "Not bundled."));
        assertEquals("Lost Bell", AppHost.text(info, R.id.title_text));
        close(info);

        // Without a pending item the progress dialog is removed, with a toast.
        screen.showDialog(3);
        host.run();
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // A null from getDialogById shows that the progress dialog was removed, not only
        // dismissed.
        assertNull(shadowOf(screen).getDialogById(3));

        // Cancelling the progress dialog drops a lookup that is still running.
        try (ServerSocket silent = new ServerSocket(0, 1, LOCALHOST)) {
            // This socket accepts no connection in the test, so the lookup is still running when
            // the progress dialog is cancelled.
            screen.m_pendingTrackItem = new AudioItem(AudioItem.TrackType.LIVE, "http://127.0.0.1:" + silent.getLocalPort(), "Silent", "");
            screen.showDialog(3);
            assertTrue(screen.m_trackInfoTask != null);
            ShadowDialog.getLatestDialog().cancel();
            host.run();
            assertNull(screen.m_trackInfoTask);
            assertNull(screen.m_pendingTrackItem);
        }
        // After a wait for the dropped lookup, running the queued work must still not show the
        // info dialog.
        Thread.sleep(300);
        host.run();
        assertFalse(screen.m_showingTrackInfo);
    }

    @Test
    public void goToCurrentTrackAndTheKeptListPosition() {
        ready();
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        // Row 3 is reached by scrolling, so the first fully visible position must be above 0.
        // Pausing must save that position along with track index 3.
        AppHost.scrolledRow(screen, 3).performClick();
        host.run();
        int shown = layout().findFirstCompletelyVisibleItemPosition();
        assertTrue(shown > 0);
        controller.pause();
        SharedPreferences prefs = screen.getPreferences(Context.MODE_PRIVATE);
        assertEquals(shown, prefs.getInt("listIndex", -1));
        assertEquals(3, prefs.getInt("currentTrack", -1));
        assertEquals("Playing", prefs.getString("playerState", null));
        controller.stop().destroy();
        host.run();
        // After a full teardown and a new launch, the list must return to the same first visible
        // row.
        ready();
        assertEquals(shown, layout().findFirstCompletelyVisibleItemPosition());
    }

    /**
     * Builds and resumes the activity without running queued work, so callers choose when the
     * expansion runs.
     */
    private void launch() {
        controller = Robolectric.buildActivity(Audio217314.class).setup();
        screen = controller.get();
    }

    /**
     * launch followed by host.run(), for tests that need the expanded list and playback already in
     * place.
     */
    private void ready() {
        launch();
        host.run();
    }

    /** Picks "Track info" from a row's long-press menu and waits for the info dialog. */
    private AlertDialog trackInfo(int index) throws Exception {
        return info(() -> AppHost.pickTrackInfo(screen, AppHost.scrolledRow(screen, index)));
    }

    /** Looks an item up as that menu entry does, and waits for the info dialog. */
    private AlertDialog requestInfo(AudioItem item) throws Exception {
        return info(() -> {
            screen.m_pendingTrackItem = item;
            screen.showDialog(3);
        });
    }

    private AlertDialog info(Runnable request) throws Exception {
        return AppHost.trackInfo(screen, request, () -> screen.m_showingTrackInfo);
    }

    /**
     * Cancels a dialog and runs the queued work, so the next lookup starts from a settled screen.
     */
    private void close(Dialog info) {
        info.cancel();
        host.run();
    }

    private LinearLayoutManager layout() {
        return (LinearLayoutManager) AppHost.list(screen).getLayoutManager();
    }

    /**
     * Reads the row's AudioItem from the adapter, giving tests the expanded feed's values instead
     * of fixed strings.
     */
    private AudioItem item(int index) {
        return ((PlaylistAdapter) AppHost.list(screen).getAdapter()).getItem(index);
    }
}
