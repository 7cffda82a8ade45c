/*
 * Holds the service weakly, so clients in this package can reach it through serviceRef after
 * binding; get() returns null once the service has been collected.
 */
package com.syvitix.music.inna;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder for services bound from this process: it hands the bound service object itself to the
 * client. The reference is weak, so a binder kept by a client does not keep a destroyed service
 * alive.
 */
public class LocalBinder<T> extends Binder {
    final WeakReference<T> serviceRef;

    public LocalBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
