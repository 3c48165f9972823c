package com.mivorio.dev571588.app662278;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service itself. The reference is weak, so get() may return null.
 * The screens read it under three names; all three hold the one reference.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;
    public final WeakReference<T> serviceReference;
    public final WeakReference<T> service;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
        serviceReference = serviceRef;
        this.service = serviceRef;
    }
}
