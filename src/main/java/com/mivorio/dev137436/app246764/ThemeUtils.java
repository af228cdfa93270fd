/*
 * Static, stateless lookups against the given context's current theme.
 */
package com.mivorio.dev137436.app246764;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.graphics.ColorUtils;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Theme lookups for tinting the controls to match the toolbar.
 */
final class ThemeUtils
{
    private ThemeUtils()
    {
    }

    /**
     * The resource id the theme attribute points at, or 0 when the theme does not set it.
     */
    static int resolveThemeAttr(Context context, int attr)
    {
        TypedValue value = new TypedValue();
        // Passing true follows references, so an attribute that points at another attribute yields
        // the final resource id.
        if (context.getTheme().resolveAttribute(attr, value, true))
        {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * Lookups through the returned context resolve against themeResId.
     */
    static Context createThemedContext(Context context, int themeResId)
    {
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * The theme's colorControlNormal, the color its widgets and icons are drawn in.
     */
    static int getControlColor(Context context)
    {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(android.support.v7.appcompat.R.attr.colorControlNormal, value, true);
        // A color resource is read as a color state list, so selectors work too, and its default
        // color is returned; a color given inline has no resource id and sits in data.
        if (value.resourceId != 0)
        {
            return context.getResources().getColorStateList(value.resourceId, context.getTheme()).getDefaultColor();
        }
        return value.data;
    }

    /**
     * Black on light colors and white on dark ones.
     */
    static int getContrastColor(Context context, int color)
    {
        // Luminance runs from 0 to 1: pure yellow is about 0.93 and gets black, while pure blue is
        // about 0.07 and gets white.
        return ColorUtils.calculateLuminance(color) > 0.5 ? Color.BLACK : Color.WHITE;
    }
}
