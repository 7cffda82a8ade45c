package com.syvitix.music.inna;

import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;

import java.util.HashMap;

/**
 * Reads the tags of a FILE or HTTP track in the background; the parameter is its path or URL.
 * On the main thread: tags found go to the callback, a track without them runs noTags, and one
 * that can't be read runs failed. Nothing is delivered once cancelled.
 */
public class TrackInfoFetchTask extends AsyncTask<String, Void, TrackDetails> implements PendingTask {
    private final TrackDetailsCallback callback;
    private final Runnable noTags;
    private final Runnable failed;
    private boolean error;

    public TrackInfoFetchTask(TrackDetailsCallback callback, Runnable noTags, Runnable failed) {
        this.callback = callback;
        this.noTags = noTags;
        this.failed = failed;
    }

    @Override
    protected TrackDetails doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            String url = urls[0];
            if (url.startsWith("http://") || url.startsWith("https://")) {
                retriever.setDataSource(url, new HashMap<String, String>());
            } else if (url.startsWith("file:")) {
                retriever.setDataSource(Uri.parse(url).getPath());
            } else {
                retriever.setDataSource(url);
            }
            return TrackDetails.read(retriever);
        } catch (RuntimeException e) {
            error = true;
            return null;
        } finally {
            TrackDetails.release(retriever);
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
