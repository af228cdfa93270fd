/*
 * A null container is skipped; refresh does nothing.
 */
package com.mivorio.dev137436.app246764;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network's SDK, which is not part of this project: it loads no ad and keeps
 * the ad space hidden.
 */
final class AdManager
{
    private AdManager()
    {
    }

    static void loadContentAd(Activity activity, LinearLayout container)
    {
        if (container != null)
        {
            container.setVisibility(View.GONE);
        }
    }

    static void refresh()
    {
    }
}
