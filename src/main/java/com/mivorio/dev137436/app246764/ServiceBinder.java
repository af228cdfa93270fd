/*
 * The binder holds the service only weakly, so keeping the binder does not keep the service
 * reachable, and get() can return null.
 */
package com.mivorio.dev137436.app246764;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * What a bound local service hands to its clients: a reference to the service itself.
 */
public class ServiceBinder<S extends Service> extends Binder
{
    public final WeakReference<S> service;

    public ServiceBinder(S service)
    {
        this.service = new WeakReference<>(service);
    }
}
