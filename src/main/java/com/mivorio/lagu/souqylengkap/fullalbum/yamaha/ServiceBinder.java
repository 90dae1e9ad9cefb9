/*
 * Gives local-service clients a Binder that holds its service only weakly.
 */
package com.mivorio.lagu.souqylengkap.fullalbum.yamaha;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder a local service returns from onBind; clients reach the service through it. The weak
 * reference lets the service be collected while a client still holds the binder.
 */
public class ServiceBinder<S extends Service> extends Binder {
    /**
     * get() returns null once the service has been collected, so clients must check the result
     * before using it.
     */
    public final WeakReference<S> serviceReference;

    public ServiceBinder(S service) {
        serviceReference = new WeakReference<S>(service);
    }
}
