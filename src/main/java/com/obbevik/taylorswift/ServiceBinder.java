/*
 * Lets a local client reach the bound service through serviceRef.get(), which returns null once
 * the service has been collected, so each use must check for null.
 */
package com.obbevik.taylorswift;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder that hands a bound client the service itself. The reference is weak, so a client that
 * outlives the service does not keep it alive.
 */
public class ServiceBinder<S extends Service> extends Binder {
    public final WeakReference<S> serviceRef;

    public ServiceBinder(S service) {
        this.serviceRef = new WeakReference<S>(service);
    }
}
