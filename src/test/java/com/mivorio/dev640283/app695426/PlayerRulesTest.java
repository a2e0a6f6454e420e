/*
 * Robolectric tests that drive AudioService with play intents and then advance the main looper by
 * AppHost.TRACK_MS to end a track, checking the playlist index and the service state afterwards.
 * Each test gets a fresh AppHost and a playlist built from the Audio217298 resource arrays, which
 * is given to the service before the test body runs. The tests cover the repeat modes, shuffle
 * order, stopping when nothing can be played, refusing an unknown stored repeat mode, and saving
 * and loading a playlist file.
 */
package com.mivorio.dev640283.app695426;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/** The rules the screens rest on: what AudioService does at a track's end, and the stored modes. */
@RunWith(RobolectricTestRunner.class)
public class PlayerRulesTest {
    private AppHost host;
    private Playlist playlist;

    @Before
    public void setUp() {
        host = new AppHost();
        Playlist.Builder builder = new Playlist.Builder(host.app);
        builder.name = "rules";
        playlist = builder.addTracks(host.app, R.array.Audio217298_track_files,
                R.array.Audio217298_track_titles, R.array.Audio217298_track_descriptions,
                R.array.Audio217298_track_types).build();
        host.audioService.setPlaylist(playlist);
    }

    private void play(int index) {
        host.start(new Intent(AudioService.ACTION_PLAY).setClass(host.app, AudioService.class)
                .putExtra(AudioService.EXTRA_TRACK_INDEX, index));
        // Running the looper's pending tasks lets the service act on the start intent before the
        // test checks its state.
        ShadowLooper.idleMainLooper();
    }

    private void finishTrack() {
        // Moving the looper clock forward by a whole track length fires whatever AudioService does
        // at a track's end.
        ShadowLooper.idleMainLooper(AppHost.TRACK_MS, TimeUnit.MILLISECONDS);
    }

    @Test
    public void repeatModesAtATracksEnd() {
        play(1);
        finishTrack();
        // With the repeat mode left as built, track 1 ends and moves to 2, and the next end, after
        // the last of the three tracks, stops the service.
        assertEquals(2, playlist.getCurrentIndex());
        finishTrack();
        assertTrue("repeat off stops after the last track", host.audioService.isStopped());

        host.audioService.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        play(2);
        finishTrack();
        // Under ALL_TRACKS the end of the last track (2) wraps to 0 and keeps playing.
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(host.audioService.isPlaying());

        host.audioService.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // Under ONE_TRACK the same index 0 plays again instead of moving on to 1.
        finishTrack();
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(host.audioService.isPlaying());
    }

    @Test
    public void shufflePlaysEveryTrackOnceBeforeTheEnd() {
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        play(playlist.getCurrentIndex());
        Set<Integer> played = new HashSet<>();
        played.add(playlist.getCurrentIndex());
        finishTrack();
        played.add(playlist.getCurrentIndex());
        finishTrack();
        played.add(playlist.getCurrentIndex());
        // Three distinct indices after two track ends mean no track repeated, and with repeat off
        // the third end stops.
        assertEquals(3, played.size());
        finishTrack();
        assertTrue(host.audioService.isStopped());
    }

    @Test
    public void playingWithoutAPlaylistOrAPlayableTrackStops() {
        host.audioService.setPlaylist(null);
        play(0);
        assertTrue(host.audioService.isStopped());
        assertEquals(-1, host.audioService.getPosition());

        host.audioService.setPlaylist(playlist);
        // The address uses the local server's port 46217; making it fail to open leaves track 1
        // unplayable, so play is expected to stop.
        AppHost.failToOpen("http://127.0.0.1:46217/audio/tone.mp3");
        play(1);
        assertTrue(host.audioService.isStopped());
    }

    @Test
    public void anUnknownStoredModeIsRefused() {
        host.app.getSharedPreferences("com.mivorio.dev640283.app695426.AudioActivity", Context.MODE_PRIVATE).edit()
                .putString("REPEAT_MODE", "FOREVER").commit();
        try {
            Robolectric.buildActivity(Audio217298.class).setup();
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void aSavedPlaylistKeepsItsTracksAndBuildTime() throws Exception {
        playlist.setCurrentIndex(2);
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        new Playlist.PlaylistFile(playlist).save(host.app, "rules.json");
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(host.app, "rules.json");
        Playlist loaded = file.toPlaylist(host.app);
        // The build time comes back from the file unchanged, and item 2 keeps its live-stream
        // type.
        assertEquals(playlist.timestamp, file.timestamp);
        assertTrue(loaded.isSameAs(playlist));
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertTrue(loaded.getItem(2).type.isLiveStream());
    }
}
