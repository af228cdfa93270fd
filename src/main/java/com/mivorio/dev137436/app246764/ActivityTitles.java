/*
 * Looks up a screen's title by its position in the activity_000_classes array and uses the app's
 * name when the index is out of range or no title string exists for that activity.
 */
package com.mivorio.dev137436.app246764;

import android.content.Context;

/**
 * Titles of the activities named in activity_000_classes: the string resource "<name>_activity_title".
 */
final class ActivityTitles
{
    private ActivityTitles()
    {
    }

    /**
     * An index outside the array, such as -1, gives the app's name.
     */
    static String getTitle(Context context, int index)
    {
        String[] names = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index >= 0 && index < names.length)
        {
            int id = context.getResources().getIdentifier(names[index] + "_activity_title", "string", context.getPackageName());
            // getIdentifier gives 0 when no string resource has that name, so such an activity
            // also gets the app's name.
            if (id != 0)
            {
                return context.getString(id);
            }
        }
        return context.getString(R.string.app_name);
    }
}
