/*
 * A binder that carries its service by passing it up to ServiceBinder.
 */
package com.mivorio.dev137436.app246764;

import android.app.Service;

/**
 * The binder that AudioService and AudioCacheService return from onBind.
 */
public class LocalBinder<S extends Service> extends ServiceBinder<S>
{
    public LocalBinder(S service)
    {
        super(service);
    }
}
