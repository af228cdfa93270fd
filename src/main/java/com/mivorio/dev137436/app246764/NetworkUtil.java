/*
 * Answers whether an active network is connected, using the context set by init().
 */
package com.mivorio.dev137436.app246764;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Connectivity as the app's context sees it; MivorioActivity hands that context over in onCreate.
 */
final class NetworkUtil
{
    private static volatile Context context;

    private NetworkUtil()
    {
    }

    static void init(Context ctx)
    {
        // The application context is kept instead of the caller's, so no activity stays referenced
        // from this static field.
        context = ctx.getApplicationContext();
    }

    /**
     * False until a context was handed over.
     */
    static boolean isConnected()
    {
        // The field is read once, so a concurrent init() cannot change the context between the
        // check and its use.
        Context ctx = context;
        if (ctx == null)
        {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
