/*
 * Holds the service given at construction and returns that same instance from getService, typed by
 * T.
 */
package com.pelrilia.meggyzmp3offlinefullalbum;

import android.os.Binder;

/**
 * Handed to a bound client, which reaches the service's public methods through getService().
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
