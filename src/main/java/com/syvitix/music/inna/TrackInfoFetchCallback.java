package com.syvitix.music.inna;

/**
 * Receives a stream's statistics once they are fetched.
 */
public interface TrackInfoFetchCallback {
    void onTrackInfoReady(TrackMetadata metadata);
}
