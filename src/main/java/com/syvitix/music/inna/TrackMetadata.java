/*
 * Holds listener counts, bitrate, an online value and the current song title of a stream. The
 * counters are public and mutable, while the title is final and never null. EMPTY is built once
 * with zeros and "", and empty() always returns that same object, so a reference check tells it
 * apart from real statistics.
 */
package com.syvitix.music.inna;

/**
 * Statistics of a live stream as its SHOUTcast status page reports them. empty() is the one
 * shared "no statistics" instance; the screen tells it apart by identity.
 */
public class TrackMetadata {
    private static final TrackMetadata EMPTY = new TrackMetadata(0, 0, 0, 0, 0, 0, "");

    /**
     * Because these fields are public, a write through the object from empty() changes it for
     * every holder.
     */
    public int online;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private final String description;

    public TrackMetadata(int online, int currentListeners, int uniqueListeners, int peakListeners,
                         int maxListeners, int bitrate, String description) {
        this.online = online;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        this.description = description != null ? description : "";
    }

    public static TrackMetadata empty() {
        return EMPTY;
    }

    /**
     * The stream's current song title; never null.
     */
    public String getDescription() {
        return description;
    }
}
