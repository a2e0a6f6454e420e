/*
 * Plays a Playlist handed over by setPlaylist() through one MediaPlayer at a time. Action intents
 * reach onStartCommand(), and the player reports back through onPrepared(), onCompletion() and
 * onError(). play() releases the old player, moves the playlist's current index, opens the item
 * from the assets (under the playlist's folder) or from its URL and prepares it asynchronously;
 * onPrepared() then starts it. The state changes only in setState(), which copies it into the
 * playlist and broadcasts it with the current item, so the service and the playlist agree. The
 * state also decides which player calls are allowed: pause, seek, position and duration touch the
 * player only in Playing or Paused.
 */
package com.mivorio.dev640283.app695426;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the playlist a screen hands over: assets from the app's assets, everything else from its
 * URL. Screens bind to it and send it the play, pause, stop, previous and next actions; it
 * broadcasts its state, the now-playing text, seeks, track changes and errors.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * Preparing lasts from prepareAsync() until onPrepared(). Paused is entered only from Playing.
     * Stopped is set only after the player has been released.
     */
    public enum PlayerState {
        Preparing, Playing, Paused, Stopped
    }

    /**
     * Actions handled by onStartCommand(); the getters at the end hand them to screens so they can
     * build start intents.
     */
    static final String ACTION_PLAY = "com.mivorio.dev640283.app695426.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.mivorio.dev640283.app695426.audio.action.PAUSE";
    static final String ACTION_STOP = "com.mivorio.dev640283.app695426.audio.action.STOP";
    static final String ACTION_PREVIOUS = "com.mivorio.dev640283.app695426.audio.action.PREVIOUS";
    static final String ACTION_NEXT = "com.mivorio.dev640283.app695426.audio.action.NEXT";
    /**
     * Track index for ACTION_PLAY; when a playlist is set, a missing or out-of-range index falls
     * back to its current index.
     */
    static final String EXTRA_TRACK_INDEX = "com.mivorio.dev640283.app695426.extra.TRACK_INDEX";
    /**
     * Prefix of every broadcast action and extra this service sends.
     */
    private static final String PREFIX = "com.mivorio.dev640283.app695426.";

    /** Where in ms the next track that is played starts; it applies once. */
    public int startIndex;
    /**
     * When set, setPlaylist() starts the playlist's current track at once.
     */
    private boolean autoPlay;
    private Playlist playlist;
    /**
     * The item last handed to a player; stop() does not clear it, so callers also check the state.
     */
    private AudioItem currentItem;
    private MediaPlayer player;
    private PlayerState state = PlayerState.Stopped;
    /**
     * Set by play(): false for an asset, true for an item opened from its URL.
     */
    private boolean streaming;

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder built with this service.
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system may deliver a null intent; it then matches no action and only the return
        // value applies.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // Example: with five tracks and current index 2, an intent without the extra gives -1,
            // which is invalid, so track 2 plays. Without a playlist the index stays -1 and play()
            // stops.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            if (playlist != null && !playlist.isValidIndex(index)) {
                index = playlist.getCurrentIndex();
            }
            // Only a pause on the same track resumes at the saved position. Any other case
            // restarts through play(), even the same track after a stop.
            if (state == PlayerState.Paused && playlist != null && AudioItem.areSame(playlist.getItem(index), currentItem)) {
                player.start();
                setState(PlayerState.Playing);
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            // Pause is ignored unless playing, so a pause during Preparing never reaches the
            // player.
            if (state == PlayerState.Playing) {
                player.pause();
                setState(PlayerState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action) && playlist != null) {
            playlist.previous();
            play(playlist.getCurrentIndex());
        } else if (ACTION_NEXT.equals(action) && playlist != null) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            play(playlist.getCurrentIndex());
        }
        // START_NOT_STICKY: after being killed, the service is not recreated unless start intents
        // are pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Releases the player without a state broadcast.
        releasePlayer();
        super.onDestroy();
    }

    private void play(int index) {
        // The old player is released first so that only one exists, also when the index then
        // proves invalid.
        releasePlayer();
        if (playlist == null || !playlist.isValidIndex(index)) {
            stop();
            return;
        }
        // The current index moves before the track is opened, so next and previous work from the
        // track being played.
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                // Example: folder "music" and uri "a.mp3" open "music/a.mp3"; with no folder, just
                // "a.mp3".
                String folder = playlist.folder;
                AssetFileDescriptor file = getAssets().openFd(
                        folder != null && folder.length() > 0 ? folder + "/" + currentItem.uri : currentItem.uri);
                try {
                    player.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
                } finally {
                    // MediaPlayer allows the descriptor to be closed as soon as setDataSource()
                    // returns.
                    file.close();
                }
                streaming = false;
            } else {
                player.setDataSource(currentItem.uri);
                streaming = true;
            }
            // onPrepared() or onError() follows; the main thread is not blocked while loading.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
            return;
        }
        // Track and text broadcasts go out before Preparing, so listeners know the new item when
        // the state arrives; a null title is sent as "".
        broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
        broadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED")
                .putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", currentItem.title != null ? currentItem.title : ""));
        setState(PlayerState.Preparing);
    }

    private void stop() {
        releasePlayer();
        setState(PlayerState.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /** Reports that the current track can't be played, and stops. */
    private void fail() {
        // The title is read before stopping; without a current item the message gets an empty
        // title.
        String title = currentItem != null ? currentItem.title : "";
        stop();
        broadcast(new Intent(PREFIX + "broadcast.ERROR")
                .putExtra(PREFIX + "extra.ERROR_MESSAGE", getString(R.string.unable_to_play, title)));
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // startIndex applies once: it is cleared after the seek, so later tracks start at 0.
        if (startIndex > 0) {
            mp.seekTo(startIndex);
            startIndex = 0;
        }
        mp.start();
        setState(PlayerState.Playing);
    }

    /**
     * At a track's end: ONE_TRACK plays it again; otherwise the next track plays, and after the
     * last one playback stops unless the mode is ALL_TRACKS.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // A player exists only after play() has found a playlist, so one is set here.
        if (playlist.repeatMode == Playlist.RepeatMode.ONE_TRACK) {
            play(playlist.getCurrentIndex());
        } else if (playlist.isAtEnd() && playlist.repeatMode == Playlist.RepeatMode.OFF) {
            stop();
        } else {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            play(playlist.getCurrentIndex());
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion().
        return true;
    }

    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null) {
            // The playlist keeps a copy of the state, which PlaylistFile saves.
            playlist.playerState = newState;
        }
        // PLAYER_TYPE is always 0; CURRENT_ITEM is null until a first track is chosen.
        broadcast(new Intent(PREFIX + "broadcast.STATE_CHANGED")
                .putExtra(PREFIX + "extra.STATE", newState.name())
                .putExtra(PREFIX + "extra.PLAYER_TYPE", 0)
                .putExtra(PREFIX + "extra.CURRENT_ITEM", currentItem));
    }

    private void broadcast(Intent intent) {
        // Every broadcast carries CATEGORY_DEFAULT, so receivers that filter on it match.
        sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }

    /**
     * Hands over the playlist to play; with auto-play set, its current track starts at once.
     */
    public void setPlaylist(Playlist playlist) {
        // A new playlist leaves the playing track alone unless auto-play starts its current track;
        // play() then releases the old player.
        this.playlist = playlist;
        if (autoPlay && playlist != null) {
            play(playlist.getCurrentIndex());
        }
    }

    public void setAutoPlay(boolean autoPlay) {
        // Affects only later setPlaylist() calls.
        this.autoPlay = autoPlay;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlayerState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    /** True when the current track comes from the network rather than from the app. */
    public boolean isStreaming() {
        return streaming;
    }

    public boolean hasTrack() {
        // currentItem outlives stop(), so the state check stops a stopped track from counting.
        return currentItem != null && state != PlayerState.Stopped;
    }

    public String getNowPlayingText() {
        return hasTrack() && currentItem.title != null ? currentItem.title : "";
    }

    /** The playback position in ms, -1 when nothing is prepared. */
    public int getPosition() {
        // Only in Playing or Paused is the player prepared; Preparing also gives -1.
        return state == PlayerState.Playing || state == PlayerState.Paused ? player.getCurrentPosition() : -1;
    }

    /** The track's duration in ms, -1 when nothing is prepared. */
    public int getDuration() {
        return state == PlayerState.Playing || state == PlayerState.Paused ? player.getDuration() : -1;
    }

    public void seekTo(int millis) {
        if (state == PlayerState.Playing || state == PlayerState.Paused) {
            player.seekTo(millis);
            // The broadcast carries the requested ms, not the position the player lands on.
            broadcast(new Intent(PREFIX + "broadcast.POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", millis));
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist the modes read as OFF and SEQUENTIAL, and setRepeatMode() does
        // nothing.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
