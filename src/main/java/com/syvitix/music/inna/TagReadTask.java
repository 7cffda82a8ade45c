/*
 * Base for tag readers that differ only in how the data source is opened: subclasses implement
 * open and may override close to free their source. doInBackground reads only sources[0], so
 * execute must be given one source, and the retriever is released and close called in every case,
 * even when open throws. A RuntimeException sets error, which onPostExecute reads on the main
 * thread to run failed; a null result without error means TrackDetails.read found no tags and runs
 * noTags. AsyncTask skips onPostExecute for a cancelled task, so nothing is delivered then.
 */
package com.syvitix.music.inna;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Reads a track's tags in the background. On the main thread: tags found go to the callback, a
 * track without them runs noTags, and one that can't be read runs failed. Nothing is delivered
 * once cancelled.
 */
abstract class TagReadTask<P> extends AsyncTask<P, Void, TrackDetails> implements PendingTask {
    private final TrackDetailsCallback callback;
    private final Runnable noTags;
    private final Runnable failed;
    private boolean error;

    TagReadTask(TrackDetailsCallback callback, Runnable noTags, Runnable failed) {
        this.callback = callback;
        this.noTags = noTags;
        this.failed = failed;
    }

    /** Sets the retriever's data source to the track. */
    abstract void open(MediaMetadataRetriever retriever, P source);

    /** Frees what the track's source holds, once its tags are read. */
    void close(P source) {
    }

    @SafeVarargs
    @Override
    protected final TrackDetails doInBackground(P... sources) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            open(retriever, sources[0]);
            return TrackDetails.read(retriever);
        } catch (RuntimeException e) {
            error = true;
            return null;
        } finally {
            TrackDetails.release(retriever);
            close(sources[0]);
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
