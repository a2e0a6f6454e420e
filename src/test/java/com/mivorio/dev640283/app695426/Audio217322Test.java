package com.mivorio.dev640283.app695426;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v4.view.MenuItemCompat;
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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import localserver.LocalAudioServer;

/** The expandable screen Audio217322: an asset, the live stream and the feed's episodes, with their tags. */
@RunWith(RobolectricTestRunner.class)
public class Audio217322Test {
    private static final String FILE = "Audio217322_playlist.json";
    private static final String EPISODE = "http://127.0.0.1:46217/audio/tone.mp3";
    private AppHost host;
    private ActivityController<Audio217322> controller;
    private Audio217322 screen;

    @BeforeClass
    public static void startServer() {
        LocalAudioServer.start();
    }

    @Before
    public void setUp() {
        host = new AppHost();
    }

    /** Taps the screen's row in the launcher and starts the screen it asks for. */
    private void launch() {
        MainDashboardActivity launcher = Robolectric.setupActivity(MainDashboardActivity.class);
        String[] screens = launcher.getResources().getStringArray(R.array.activity_000_screens);
        AppStartTest.list(launcher).performItemClick(null, Arrays.asList(screens).indexOf(Audio217322.class.getName()), 0);
        controller = Robolectric.buildActivity(Audio217322.class, shadowOf(launcher).getNextStartedActivity()).setup();
        screen = controller.get();
    }

    private void open() {
        launch();
        host.run();
    }

    private void reopen() {
        controller.pause().stop().destroy();
        host.run();
        launch();
        host.runNext();
    }

    @Test
    public void aFirstLaunchExpandsTheFeedWithTheSpinnerShowsItAndPlaysTheFirstTrack() {
        launch();
        assertEquals(Audio217322_PlaylistManager.class.getName(), host.runNext().getComponent().getClassName());
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        assertTrue(MenuItemCompat.isActionViewExpanded(refresh));
        host.run();
        assertFalse(MenuItemCompat.isActionViewExpanded(refresh));
        assertEquals(4, list().getAdapter().getItemCount());
        assertEquals("Studio Floor Live", ((TextView) row(1).findViewById(R.id.row_title)).getText().toString());
        assertEquals(PlaylistStatus.SAVED, Audio217322_PlaylistManager.readStatus(screen));
        assertTrue(host.audioService.isPlaying());
        assertEquals("Studio Chime", text(R.id.track_title));
    }

    @Test
    public void aLaterLaunchLoadsTheSavedListWithinADayAndExpandsAnOlderOneAgain() throws Exception {
        open();
        reopen();
        assertEquals(PlaylistStatus.FRESH, Audio217322_PlaylistManager.readStatus(screen));
        host.run();
        assertEquals(4, list().getAdapter().getItemCount());
        controller.pause().stop().destroy();
        host.run();
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(host.app, FILE);
        Playlist old = file.toPlaylist(host.app);
        old.timestamp -= 2 * 86400000L;
        new Playlist.PlaylistFile(old).save(host.app, FILE);
        launch();
        host.runNext();
        assertEquals(PlaylistStatus.STALE, Audio217322_PlaylistManager.readStatus(screen));
        host.run();
        assertEquals(PlaylistStatus.SAVED, Audio217322_PlaylistManager.readStatus(screen));
    }

    @Test
    public void anUnreachableFeedLeavesTheScreenUsableAndRefreshFromTheMenuExpandsIt() {
        LocalAudioServer.start().stop();
        try {
            open();
        } finally {
            LocalAudioServer.start();
        }
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio217322_PlaylistManager.readStatus(screen));
        assertFalse(MenuItemCompat.isActionViewExpanded(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh)));
        shadowOf(screen).clickMenuItem(R.id.refresh);
        host.run();
        assertEquals(4, list().getAdapter().getItemCount());
    }

    @Test
    public void aTappedRowPlaysAndTheTransportButtonsAndMenuStopWork() {
        open();
        int episode = indexOfEpisode();
        row(episode).performClick();
        host.run();
        click(R.id.pause);
        assertTrue(host.audioService.isPaused());
        click(R.id.play);
        assertTrue(host.audioService.isPlaying());
        click(R.id.prev);
        assertEquals(episode - 1, host.audioService.getPlaylist().getCurrentIndex());
        click(R.id.next);
        assertEquals(EPISODE, host.audioService.getCurrentItem().uri);
        shadowOf(screen).clickMenuItem(R.id.stop);
        host.run();
        assertTrue(host.audioService.isStopped());
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void seekBarFollowsPlaybackAndDraggingSeeks() {
        open();
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals("0:04", text(R.id.time_total));
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
        assertEquals(2000, seekBar.getProgress(), 100);
        assertEquals("0:02", text(R.id.time_current));
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        host.run();
        assertEquals(3000, host.audioService.getPosition());
        assertEquals("0:03", text(R.id.time_current));
    }

    @Test
    public void controlsShowTheServiceState() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(AppHost.TRACK_MS, 500));
        open();
        assertEquals(AudioService.PlayerState.Preparing, host.audioService.getState());
        assertEquals("Studio Chime", text(R.id.track_title));
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        TextView current = (TextView) screen.findViewById(R.id.time_current);
        click(R.id.pause);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        int blink = current.getVisibility();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertTrue(blink != current.getVisibility());
        AppHost.failToOpen(EPISODE);
        row(indexOfEpisode()).performClick();
        host.run();
        assertTrue(host.audioService.isStopped());
        assertEquals(screen.getString(R.string.unable_to_play, "Test Tone"), text(R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatFromIndicatorsAndMenuAreKept() {
        open();
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        SharedPreferences modes = screen.getSharedPreferences("com.mivorio.dev640283.app695426.AudioActivity", Context.MODE_PRIVATE);
        assertEquals("SEQUENTIAL", modes.getString("PLAYLIST_MODE", null));
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audioService.getRepeatMode());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", modes.getString("REPEAT_MODE", null));
        // The saved list loaded by a new screen takes the kept modes.
        click(R.id.indicator_shuffle);
        reopen();
        host.run();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getPlaylist().shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audioService.getPlaylist().repeatMode);
    }

    @Test
    public void trackInfoShowsAnEpisodesTagsTheAssetAndTheLiveStreamStatus() throws Exception {
        open();
        ShadowMediaMetadataRetriever.addMetadata(EPISODE, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Studio Crew");
        ShadowMediaMetadataRetriever.addMetadata(EPISODE, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Floor Tests");
        ShadowMediaMetadataRetriever.addMetadata(EPISODE, MediaMetadataRetriever.METADATA_KEY_YEAR, "2021");
        Dialog info = trackInfo(indexOfEpisode());
        assertEquals("Test Tone", textOf(info, R.id.title_text));
        assertEquals("Studio Crew", textOf(info, R.id.artist_text));
        assertEquals("Floor Tests", textOf(info, R.id.album_text));
        assertEquals("2021", textOf(info, R.id.year_text));
        close(info);
        // The asset has no tags: its sections are hidden, not left with the episode's.
        info = trackInfo(0);
        assertEquals("Studio Chime", textOf(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        close(info);
        info = trackInfo(1);
        String status = textOf(info, R.id.shoutcast_text);
        assertTrue(status, status.startsWith(screen.getString(R.string.metadata_status_online)));
        assertTrue(status, status.contains(screen.getString(R.string.metadata_bitrate, 32)));
    }

    @Test
    public void trackInfoOfUnreadableTagsAMissingAssetAndNoItem() throws Exception {
        open();
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(EPISODE), new IllegalArgumentException());
        Dialog info = trackInfo(indexOfEpisode());
        assertEquals("Test Tone", textOf(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        close(info);
        // An asset that cannot be opened still shows its title and description.
        host.audioService.getPlaylist().folder = "missing";
        info = trackInfo(0);
        assertEquals("The studio's station chime, bundled with the app.", textOf(info, R.id.description_text));
        // The progress dialog with no item to ask about closes with a message.
        screen.showDialog(3);
        idle();
        assertNull(shadowOf(screen).getDialogById(3));
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anUnreachableLiveStreamsInfoShowsItsTitleAndIsNotAskedAgain() throws Exception {
        // A saved list within a day is shown as saved: here its stream is on a closed port.
        new Playlist.PlaylistFile(new Playlist.Builder("Audio217322", "Studio Feed").addTracks(
                new String[] {"chime.mp3", "http://127.0.0.1:1/live"}, new String[] {"Studio Chime", "Closed Live"},
                new String[] {"", ""}, new String[] {"asset", "live"}).build()).save(host.app, FILE);
        open();
        Dialog info = trackInfo(1);
        assertEquals("Closed Live", textOf(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        close(info);
        // Asked again, the info is shown at once, with no task started.
        screen.removeDialog(2);
        pickTrackInfo(1);
        assertNull(screen.trackInfoTask);
        idle();
        assertTrue(screen.showingTrackInfo);
    }

    @Test
    public void goToCurrentTrackAndTheKeptListPosition() {
        open();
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

    /** Long-presses a row and picks "Track info", the first entry of its context menu. */
    private void pickTrackInfo(int index) {
        row(index).performLongClick();
        idle();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
    }

    private Dialog trackInfo(int index) throws Exception {
        // Robolectric's showDialog prepares a dialog only when it creates it; Android prepares it each time.
        screen.removeDialog(2);
        pickTrackInfo(index);
        AppHost.idleUntil(() -> screen.showingTrackInfo);
        return ShadowDialog.getLatestDialog();
    }

    /** Presses OK, which clears showingTrackInfo. */
    private static void close(Dialog info) {
        ((android.support.v7.app.AlertDialog) info).getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int indexOfEpisode() {
        PlaylistAdapter adapter = (PlaylistAdapter) list().getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (EPISODE.equals(adapter.getItem(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    private RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private View row(int index) {
        list().scrollToPosition(index);
        idle();
        return list().findViewHolderForAdapterPosition(index).itemView;
    }

    private static String textOf(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        host.run();
    }
}
