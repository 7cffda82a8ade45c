/*
 * Holds a track's artist, album and year as non-null strings, since the constructor turns each
 * null into "". read pulls the three tags from a retriever whose source is set and returns null
 * when all three are empty, which TagReadTask reports through noTags. release frees the retriever
 * and swallows IOException and RuntimeException, so it can run in a finally block without
 * replacing an exception already in flight.
 */
package com.syvitix.music.inna;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * The tags of a file or asset track. Missing tags are empty strings.
 */
public class TrackDetails {
    public final String artist;
    public final String album;
    public final String year;

    public TrackDetails(String artist, String album, String year) {
        this.artist = artist != null ? artist : "";
        this.album = album != null ? album : "";
        this.year = year != null ? year : "";
    }

    /**
     * Reads artist, album and year from a retriever whose data source is set.
     *
     * @return the details, or null when none of the three tags is present
     */
    static TrackDetails read(MediaMetadataRetriever retriever) {
        TrackDetails details = new TrackDetails(
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
        if (details.artist.isEmpty() && details.album.isEmpty() && details.year.isEmpty()) {
            return null;
        }
        return details;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException | RuntimeException e) {
            // Nothing more to free
        }
    }
}
