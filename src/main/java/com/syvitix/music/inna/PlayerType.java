/*
 * Has a single constant, STREAM, so code switching on it needs only that case.
 */
package com.syvitix.music.inna;

/**
 * How the player reaches the audio.
 */
enum PlayerType {
    STREAM
}
