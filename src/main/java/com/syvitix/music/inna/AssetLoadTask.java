package com.syvitix.music.inna;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads the tags of an asset track in the background and closes its descriptor. On the main
 * thread: tags found go to the callback, a track without them runs noTags, and one that can't be
 * read runs failed. Nothing is delivered once cancelled.
 */
public class AssetLoadTask extends AsyncTask<AssetFileDescriptor, Void, TrackDetails> implements PendingTask {
    private final TrackDetailsCallback callback;
    private final Runnable noTags;
    private final Runnable failed;
    private boolean error;

    public AssetLoadTask(TrackDetailsCallback callback, Runnable noTags, Runnable failed) {
        this.callback = callback;
        this.noTags = noTags;
        this.failed = failed;
    }

    @Override
    protected TrackDetails doInBackground(AssetFileDescriptor... descriptors) {
        AssetFileDescriptor afd = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return TrackDetails.read(retriever);
        } catch (RuntimeException e) {
            error = true;
            return null;
        } finally {
            TrackDetails.release(retriever);
            try {
                afd.close();
            } catch (IOException e) {
                // Already read
            }
        }
    }

    @Override
    protected void onPostExecute(TrackDetails details) {
        if (error) {
            failed.run();
        } else if (details == null) {
            noTags.run();
        } else {
            callback.onTrackDetails(details);
        }
    }
}
