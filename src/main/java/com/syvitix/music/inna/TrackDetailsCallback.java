/*
 * Receives found tags; TagReadTask calls it on the main thread, only with non-null details.
 */
package com.syvitix.music.inna;

/**
 * Receives the tags read from a file or asset.
 */
public interface TrackDetailsCallback {
    void onTrackDetails(TrackDetails result);
}
