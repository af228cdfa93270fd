/*
 * Runs the start-up shared by the app's screens. onCreate hands the context to NetworkUtil and
 * lets the subclass set its layout. It then installs the toolbar, with an up button when the
 * screen is a detail or has a reachable parent, and schedules a delayed ad load that onDestroy
 * cancels. onPostCreate then reports the toolbar's color to the subclass. ParentChecker answers,
 * once per key, whether a screen's declared parents exist as activities.
 */
package com.mivorio.dev137436.app246764;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the app's screens: sets the content view through the setContentView() hook, makes the
 * layout's toolbar the action bar, and calls the subclass back once the toolbar color is known
 * and when the delayed ad load is due.
 */
public abstract class MivorioActivity extends AppCompatActivity
{
    private static final long AD_LOAD_DELAY_MILLIS = 3000L;
    /**
     * Created along with the activity on the main thread, so adLoad runs there.
     */
    private final Handler adHandler = new Handler();
    private final Runnable adLoad = new Runnable() {
        @Override
        public void run()
        {
            onDelayedAdLoad();
        }
    };

    /**
     * Tells whether an activity's parent screen exists in this app. Answers are kept by key, since
     * they cannot change while the app runs.
     */
    public static class ParentChecker
    {
        private final Map<String, Boolean> answers = new HashMap<>();

        /**
         * True when one of the activity's parent class names names another activity of this app.
         */
        public boolean isReachable(Activity activity, String key)
        {
            // A false answer is cached too, so the package manager is asked only once per key. The
            // same key must therefore always stand for the same activity.
            Boolean answer = answers.get(key);
            if (answer == null)
            {
                answer = false;
                // The activity must be a MivorioActivity, or this cast throws ClassCastException.
                for (String name : ((MivorioActivity)activity).getParentClassNamesArray())
                {
                    // Names are relative to the package: a name "Main" becomes the package name
                    // plus ".Main".
                    ComponentName component = new ComponentName(activity, activity.getPackageName() + "." + name);
                    try
                    {
                        // The activity itself does not count as its own parent.
                        if (!component.equals(activity.getComponentName()) && activity.getPackageManager().getActivityInfo(component, 0) != null)
                        {
                            answer = true;
                            break;
                        }
                    }
                    catch (PackageManager.NameNotFoundException e)
                    {
                        // not an activity of this app
                    }
                }
                answers.put(key, answer);
            }
            return answer;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // This runs before the subclass builds its views, so code called from setContentView() can
        // already ask NetworkUtil.
        NetworkUtil.init(this);
        setContentView();
        // findViewById needs the layout, so this must follow setContentView(). A screen without
        // R.id.toolbar gets no action bar from here.
        Toolbar toolbar = isToolbarEnabled() ? findViewById(R.id.toolbar) : null;
        if (toolbar != null)
        {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
        }
        // onDestroy removes this post, so onDelayedAdLoad never runs on a destroyed screen.
        adHandler.postDelayed(adLoad, AD_LOAD_DELAY_MILLIS);
    }

    /**
     * The subclass has built its views by now, so it gets the toolbar's color here, with -1 as the
     * control color to derive from the theme. Without a plain toolbar color the swatch is -1 too.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        // The toolbar is looked up even when isToolbarEnabled() is false, so its color is reported
        // whenever the layout has the view.
        Toolbar toolbar = findViewById(R.id.toolbar);
        Drawable background = toolbar != null ? toolbar.getBackground() : null;
        onToolbarSwatchReady(background instanceof ColorDrawable ? ((ColorDrawable)background).getColor() : -1, -1);
    }

    @Override
    protected void onDestroy()
    {
        adHandler.removeCallbacks(adLoad);
        super.onDestroy();
    }

    protected void setToolbarTitle(int resId)
    {
        setTitle(resId);
    }

    /**
     * For subclasses that inflate their own menu: keepHidden true keeps the menu from showing.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean keepHidden)
    {
        return !keepHidden && super.onCreateOptionsMenu(menu);
    }

    /**
     * Called a few seconds after onCreate, when an ad may be loaded without slowing the start.
     */
    public void onDelayedAdLoad()
    {
    }

    /**
     * swatchColor is the toolbar's color, controlColor the color for controls on it; -1 for
     * either means none.
     */
    protected void onToolbarSwatchReady(int swatchColor, int controlColor)
    {
    }

    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    /**
     * ParentChecker reads these as class names relative to the app's package.
     */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();
}
