/*
 * Lets a bound client reach the service object itself; the weak reference does not keep the
 * service alive, so get may return null.
 */
package com.albetro.QosidahLengkap;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder of the app's in-process services. Clients read the service object from
 * serviceReference.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
