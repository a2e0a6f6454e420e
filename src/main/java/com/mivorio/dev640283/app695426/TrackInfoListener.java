package com.mivorio.dev640283.app695426;

/**
 * Receives the tags of a file, or null when they could not be read.
 */
public interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
