/*
 * Supplies TagReadTask with the asset steps: open hands the asset's descriptor, start offset and
 * length to MediaMetadataRetriever, and close releases the descriptor afterwards.
 */
package com.syvitix.music.inna;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset track in the background and closes its descriptor.
 */
public class AssetLoadTask extends TagReadTask<AssetFileDescriptor> {
    public AssetLoadTask(TrackDetailsCallback callback, Runnable noTags, Runnable failed) {
        super(callback, noTags, failed);
    }

    @Override
    void open(MediaMetadataRetriever retriever, AssetFileDescriptor afd) {
        // The offset and length are needed because an asset descriptor can point into the app
        // package file rather than at a file of its own.
        retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
    }

    @Override
    void close(AssetFileDescriptor afd) {
        try {
            afd.close();
        } catch (IOException e) {
            // Already read
        }
    }
}
