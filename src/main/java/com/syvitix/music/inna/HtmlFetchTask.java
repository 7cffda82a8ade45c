/*
 * Runs HtmlFetcher.fetch on a background thread and hands the outcome to an HtmlFetcher.Listener
 * on the main thread. A FetchException becomes an error callback plus empty metadata. The failing
 * URL and code pass from doInBackground to onPostExecute through two fields.
 */
package com.syvitix.music.inna;

import android.os.AsyncTask;

/**
 * Fetches a stream's status page in the background; the parameter is the stream URL. On the
 * main thread the listener gets the metadata, or on failure onError(url, code) followed by
 * onFetched(TrackMetadata.empty()), so the dialog still opens without statistics. Nothing is
 * delivered once cancelled.
 */
public class HtmlFetchTask extends AsyncTask<String, Void, TrackMetadata> implements PendingTask {
    private final HtmlFetcher.Listener listener;
    /**
     * Set only on the failure path. A null result always comes with them set, because fetch either
     * returns metadata or throws.
     */
    private String failedUrl;
    private int errorCode;

    public HtmlFetchTask(HtmlFetcher.Listener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(String... urls) {
        // With no argument the URL is null, which fetch reports as ERROR_URL.
        String url = urls.length > 0 ? urls[0] : null;
        try {
            return HtmlFetcher.fetch(url);
        } catch (HtmlFetcher.FetchException e) {
            failedUrl = url;
            errorCode = e.code;
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        if (metadata == null) {
            listener.onError(failedUrl, errorCode);
            metadata = TrackMetadata.empty();
        }
        listener.onFetched(metadata);
    }
}
