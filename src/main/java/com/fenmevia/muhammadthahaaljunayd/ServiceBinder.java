/*
 * Wraps a service in a binder for local binding; clients call serviceRef.get(), which returns null
 * once the service has been collected.
 */
package com.fenmevia.muhammadthahaaljunayd;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client its local service, held weakly so the binder does not keep it alive.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
