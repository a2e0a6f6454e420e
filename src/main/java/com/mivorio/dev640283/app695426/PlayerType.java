package com.mivorio.dev640283.app695426;

/**
 * How the user prefers remote tracks to be played.
 */
public enum PlayerType {
    STREAM
}
