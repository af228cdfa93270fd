/*
 * Launches the app's launcher activity under Robolectric, lets the host settle, then prints the
 * toolbar title and the two text lines of every list row laid out on a 1080-pixel-wide screen
 * before shutting the host down.
 */
package com.mivorio.dev137436.app246764;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app's launcher activity with AppHost doing Android's part, and prints what the screen
 * shows. Run by the README's start command; the test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp
{
    @Test
    public void start() throws Exception
    {
        AppHost host = new AppHost();
        // The launcher activity is looked up from the package's launch intent, so the test follows
        // whatever activity the manifest declares.
        Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        // setup() runs the activity through create, start, resume and visible before the views are
        // read.
        Activity activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        host.settle();
        System.out.println("Title: " + ((Toolbar)activity.findViewById(R.id.toolbar)).getTitle());
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Rows exist as children only after measure and layout; the height is capped at 4000 px,
        // so getChildCount counts only rows that fit.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        for (int i = 0; i < list.getChildCount(); i++)
        {
            View row = list.getChildAt(i);
            // Every row must hold text1 and text2 TextViews, or the cast and getText throw.
            System.out.println("Row " + (i + 1) + ": " + ((TextView)row.findViewById(android.R.id.text1)).getText() + " - " + ((TextView)row.findViewById(android.R.id.text2)).getText());
        }
        host.shutdown();
    }
}
