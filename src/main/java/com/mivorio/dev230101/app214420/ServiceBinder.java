/*
 * A Binder that carries a service to clients bound in the same process.
 */
package com.mivorio.dev230101.app214420;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client its service; the weak reference lets the service go once it is destroyed.
 */
public class ServiceBinder<T> extends Binder {
    /**
     * Clients must check get() for null, since the service may already have been collected.
     */
    public final WeakReference<T> reference;

    public ServiceBinder(T service) {
        reference = new WeakReference<>(service);
    }
}
