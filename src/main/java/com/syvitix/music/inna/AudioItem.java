/*
 * An unmodifiable description of one track, built through Builder, compared field by field and
 * written to a Parcel. Its source Type decides what can be done with the track: only HTTP items
 * are cacheable, HTTP and STREAM items are shareable, and ASSET items are read from the app's
 * assets. normalizeUrl gives a comparable form of a URL for callers that match tracks by location.
 */
package com.syvitix.music.inna;

import android.os.Parcel;
import android.os.Parcelable;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;

/**
 * One track of a Playlist: where it comes from (url and source) and what is shown about it.
 * Parcelable, so it can travel in intents and saved instance state.
 */
public class AudioItem implements Parcelable {
    /**
     * Where a track comes from. The track_types resource array holds these names.
     */
    public enum Type {
        ASSET, FILE, HTTP, STREAM;

        /**
         * @return true for a live stream, which has no length and cannot be stored.
         */
        public boolean isStream() {
            return this == STREAM;
        }
    }

    /**
     * Collects the fields of an AudioItem.
     */
    public static class Builder {
        /**
         * The fields are public and have no defaults; any field left unset is null in the built
         * item.
         */
        public String url;
        public String title;
        public String description;
        public String artist;
        public String album;
        public String year;
        public Type type;

        public AudioItem build() {
            return new AudioItem(url, title, description, artist, album, year, type);
        }
    }

    /**
     * Every field is null, so equals treats any other all-null item as equal to this one.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, null, null, null, null);

    public final String url;
    public final String title;
    public final String description;
    public final String artist;
    public final String album;
    public final String year;
    /**
     * Null when the item was built without a type; isShareable, isCacheable and isAsset then all
     * return false.
     */
    public final Type source;

    AudioItem(String url, String title, String description, String artist, String album, String year,
            Type source) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.source = source;
    }

    /**
     * @return the shared item with no fields set.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * @return true for HTTP files and streams, whose URL means something to others.
     */
    public boolean isShareable() {
        return (source == Type.HTTP) || (source == Type.STREAM);
    }

    /**
     * @return true for an HTTP file, which can be downloaded into the cache.
     */
    public boolean isCacheable() {
        return source == Type.HTTP;
    }

    public boolean isAsset() {
        return source == Type.ASSET;
    }

    /**
     * @return true when both are null or both hold the same fields.
     */
    public static boolean isSameItem(AudioItem a, AudioItem b) {
        return ObjectUtils.equal(a, b);
    }

    /**
     * Normalizes a URL for comparison: trims it, resolves "." and ".." path segments and drops a
     * trailing slash. Example: " http://host/a/../b.mp3/ " gives "http://host/b.mp3". Case is left
     * as it is; callers compare ignoring case.
     *
     * @return the normalized URL, null only for a null url.
     */
    public static String normalizeUrl(String url) {
        if (url == null) {
            return null;
        }
        String result = url.trim();
        try {
            // A URL with spaces or other characters URI rejects throws here and keeps only the
            // trim.
            result = new URI(result).normalize().toString();
        } catch (URISyntaxException e) {
            // Not a valid URI (for example a file name with spaces): compared as trimmed.
        }
        // A single "/" is kept, so the loop never empties the string; "a//" becomes "a".
        while ((result.length() > 1) && result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return ObjectUtils.equal(url, other.url) && ObjectUtils.equal(title, other.title)
                && ObjectUtils.equal(description, other.description) && ObjectUtils.equal(artist, other.artist)
                && ObjectUtils.equal(album, other.album) && ObjectUtils.equal(year, other.year)
                && (source == other.source);
    }

    @Override
    public int hashCode() {
        // Uses the same seven fields as equals, so equal items have equal hashes.
        return Arrays.hashCode(new Object[] { url, title, description, artist, album, year, source });
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order of the writes must match the reads in CREATOR exactly, since a Parcel holds no
        // field names.
        dest.writeString(url);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        // The type is sent by name; a null type is written as a null string and read back as null.
        dest.writeString(source != null ? source.name() : null);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String url = in.readString();
            String title = in.readString();
            String description = in.readString();
            String artist = in.readString();
            String album = in.readString();
            String year = in.readString();
            String source = in.readString();
            return new AudioItem(url, title, description, artist, album, year,
                    source != null ? Type.valueOf(source) : null);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
