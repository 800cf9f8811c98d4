package com.draderen.michaeljacksonofflinealbums;

import android.os.Binder;

/**
 * Hands a bound service to a client in the same process.
 */
public class LocalBinder<T> extends Binder {

    private final T service;

    public LocalBinder(T service) {
        this.service = service;
    }

    /**
     * The same instance passed to the constructor.
     */
    public T getService() {
        return service;
    }
}
