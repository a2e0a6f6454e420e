package com.mivorio.dev640283.app695426;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder of a local service: a bound client reads the service through serviceRef.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
