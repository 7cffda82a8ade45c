/*
 * Lets callers cancel a fetch without depending on AsyncTask; HtmlFetchTask implements it.
 */
package com.syvitix.music.inna;

/**
 * A background fetch that the screen can cancel. AsyncTask's own cancel implements it.
 */
public interface PendingTask {
    boolean cancel(boolean mayInterruptIfRunning);
}
