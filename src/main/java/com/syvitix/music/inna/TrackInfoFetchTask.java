package com.syvitix.music.inna;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.util.HashMap;

/**
 * Reads the tags of a FILE or HTTP track in the background; the parameter is its path or URL.
 */
public class TrackInfoFetchTask extends TagReadTask<String> {
    public TrackInfoFetchTask(TrackDetailsCallback callback, Runnable noTags, Runnable failed) {
        super(callback, noTags, failed);
    }

    @Override
    void open(MediaMetadataRetriever retriever, String url) {
        if (url.startsWith("http://") || url.startsWith("https://")) {
            retriever.setDataSource(url, new HashMap<String, String>());
        } else if (url.startsWith("file:")) {
            retriever.setDataSource(Uri.parse(url).getPath());
        } else {
            retriever.setDataSource(url);
        }
    }
}
