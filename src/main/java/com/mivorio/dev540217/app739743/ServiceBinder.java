/*
 * Holds the service only weakly, so the binder does not keep it alive; service.get() returns null
 * once the service is collected.
 */
package com.mivorio.dev540217.app739743;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder returned by the app's bound services; the client reads the service from it.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> service;

    public ServiceBinder(T service) {
        this.service = new WeakReference<T>(service);
    }
}
