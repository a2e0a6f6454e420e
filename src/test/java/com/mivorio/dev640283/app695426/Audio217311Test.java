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
import android.support.v7.widget.RecyclerView;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.concurrent.TimeUnit;

import localserver.LocalAudioServer;

/** An expandable screen: an asset, a live stream and a feed whose episodes its manager fetches. */
@RunWith(RobolectricTestRunner.class)
public class Audio217311Test {
    private static final String FILE = "Audio217311_playlist.json";
    private static final String EPISODE = "http://127.0.0.1:46217/audio/tone.mp3";
    private AppHost host;
    private ActivityController<Audio217311> controller;
    private Audio217311 screen;

    @BeforeClass
    public static void startServer() {
        LocalAudioServer.start();
    }

    @Before
    public void setUp() {
        host = new AppHost();
    }

    private void launch(boolean run) {
        controller = Robolectric.buildActivity(Audio217311.class).setup();
        screen = controller.get();
        if (run) host.run();
    }

    @Test
    public void aFirstLaunchExpandsTheFeedWithTheSpinnerAndPlaysTheFirstTrack() {
        launch(false);
        host.runNext();
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        assertTrue(MenuItemCompat.isActionViewExpanded(refresh));
        host.run();
        assertFalse(MenuItemCompat.isActionViewExpanded(refresh));
        assertEquals(4, list().getAdapter().getItemCount());
        assertEquals("Digest Live", text(row(1).findViewById(R.id.row_title)));
        assertEquals(PlaylistStatus.SAVED, Audio217311_PlaylistManager.getStatus(screen));
        assertTrue(host.audioService.isPlaying());
        assertEquals("Digest Chime", text(screen.findViewById(R.id.track_title)));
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
            assertEquals(4, list().getAdapter().getItemCount());
        } finally {
            LocalAudioServer.start();
        }
        controller.pause().stop().destroy();
        host.run();
        Playlist old = saved().toPlaylist(host.app);
        old.timestamp -= 2 * 86400000L;
        new Playlist.PlaylistFile(old).save(host.app, FILE);
        launch(false);
        host.runNext();
        assertEquals(PlaylistStatus.STALE, Audio217311_PlaylistManager.getStatus(screen));
        host.run();
        assertEquals(4, list().getAdapter().getItemCount());
        assertTrue(saved().timestamp > System.currentTimeMillis() - 60000);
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
        click(R.id.next);
        assertEquals(screen.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
        shadowOf(screen).clickMenuItem(R.id.refresh);
        host.run();
        assertEquals(4, list().getAdapter().getItemCount());
        assertEquals(PlaylistStatus.SAVED, Audio217311_PlaylistManager.getStatus(screen));
    }

    @Test
    public void playsATappedRow() {
        launch(true);
        row(episode()).performClick();
        host.run();
        assertEquals(EPISODE, host.audioService.getCurrentItem().uri);
        assertTrue(host.audioService.isStreaming());
        assertTrue(host.audioService.isPlaying());
    }

    @Test
    public void transportButtonsAndTheMenuStop() {
        launch(true);
        click(R.id.pause);
        assertTrue(host.audioService.isPaused());
        click(R.id.play);
        assertTrue(host.audioService.isPlaying());
        click(R.id.next);
        assertEquals("Digest Live", host.audioService.getCurrentItem().title);
        click(R.id.prev);
        assertEquals("Digest Chime", host.audioService.getCurrentItem().title);
        shadowOf(screen).clickMenuItem(R.id.stop);
        host.run();
        assertTrue(host.audioService.isStopped());
        assertEquals("", text(screen.findViewById(R.id.track_title)));
    }

    @Test
    public void seekBarFollowsPlaybackAndDraggingSeeks() {
        launch(true);
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(AppHost.TRACK_MS, seekBar.getMax());
        assertEquals("0:04", text(screen.findViewById(R.id.time_total)));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(1000, seekBar.getProgress(), 100);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        host.run();
        assertEquals(3000, host.audioService.getPosition());
        assertEquals("0:03", text(screen.findViewById(R.id.time_current)));
    }

    @Test
    public void controlsShowTheServiceState() {
        launch(true);
        View current = screen.findViewById(R.id.time_current);
        click(R.id.pause);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        int blink = current.getVisibility();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertTrue(blink != current.getVisibility());

        AppHost.failToOpen(EPISODE);
        row(episode()).performClick();
        host.run();
        String title = ((PlaylistAdapter) list().getAdapter()).getItem(episode()).title;
        assertEquals(screen.getString(R.string.unable_to_play, title), text(screen.findViewById(R.id.track_title)));
        assertTrue(host.audioService.isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatFromIndicatorsAndMenuAreKept() {
        launch(true);
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getShuffleMode());
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", modes().getString("PLAYLIST_MODE", null));
        click(R.id.indicator_repeat);
        click(R.id.indicator_repeat);
        assertEquals("ALL_TRACKS", modes().getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audioService.getRepeatMode());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_off);
        assertEquals("OFF", modes().getString("REPEAT_MODE", null));
        // A new screen starts with the kept modes.
        click(R.id.indicator_shuffle);
        controller.pause().stop().destroy();
        launch(true);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getPlaylist().shuffleMode);
    }

    @Test
    public void trackInfoForTheAssetAndTheEpisodeShowsNoTags() throws Exception {
        launch(true);
        AlertDialog info = trackInfo(0);
        assertEquals("Digest Chime", text(info.findViewById(R.id.title_text)));
        assertEquals(View.VISIBLE, info.findViewById(R.id.description_text).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        info.getButton(Dialog.BUTTON_POSITIVE).performClick();
        // This screen shows a file's title and description, never its tags.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(EPISODE),
                android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio Lab");
        info = trackInfo(episode());
        assertEquals(View.VISIBLE, info.findViewById(R.id.description_text).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void trackInfoForTheLiveStreamAndItsFailure() throws Exception {
        launch(true);
        AlertDialog info = trackInfo(1);
        String status = text(info.findViewById(R.id.shoutcast_text));
        assertTrue(status, status.startsWith(screen.getString(R.string.metadata_status_online)));
        assertTrue(status, status.contains(screen.getString(R.string.metadata_bitrate, 32)));
        info.getButton(Dialog.BUTTON_POSITIVE).performClick();
        LocalAudioServer.start().stop();
        try {
            info = trackInfo(1);
            assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
            assertEquals("Digest Live", text(info.findViewById(R.id.title_text)));
        } finally {
            LocalAudioServer.start();
        }
    }

    @Test
    public void theProgressDialogWithNoItemOrAnUnreadableAssetJustCloses() {
        launch(true);
        screen.showDialog(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(screen).getDialogById(3));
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
        row(1).performClick();
        host.run();
        controller.pause();
        SharedPreferences prefs = screen.getPreferences(Context.MODE_PRIVATE);
        assertEquals(0, prefs.getInt("listIndex", -1));
        assertEquals(1, prefs.getInt("currentTrack", -1));
        assertEquals("Playing", prefs.getString("playerState", null));
    }

    /** Long-presses a row, picks "Track info" from its context menu and waits for the info dialog. */
    private AlertDialog trackInfo(int index) throws Exception {
        // Robolectric's showDialog prepares a dialog only when it creates it; Android prepares it each time.
        screen.removeDialog(2);
        row(index).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        AppHost.idleUntil(() -> screen.showingTrackInfo);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private Playlist.PlaylistFile saved() throws Exception {
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(host.app, FILE);
        return file;
    }

    private int episode() {
        PlaylistAdapter adapter = (PlaylistAdapter) list().getAdapter();
        int i = adapter.getItemCount() - 1;
        while (i >= 0 && !EPISODE.equals(adapter.getItem(i).uri)) i--;
        return i;
    }

    private SharedPreferences modes() {
        return screen.getSharedPreferences("com.mivorio.dev640283.app695426.AudioActivity", Context.MODE_PRIVATE);
    }

    private RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private View row(int index) {
        list().scrollToPosition(index);
        shadowOf(Looper.getMainLooper()).idle();
        return list().findViewHolderForAdapterPosition(index).itemView;
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        host.run();
    }
}
