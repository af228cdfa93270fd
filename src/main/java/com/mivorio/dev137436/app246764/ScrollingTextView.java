/*
 * A TextView that always reports itself focused and passes only focus gains to TextView, so
 * behaviour tied to focus, such as marquee scrolling, keeps running.
 */
package com.mivorio.dev137436.app246764;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView 
{	
	public ScrollingTextView(final Context context, final AttributeSet attrs, final int defStyle) 
	{
		super(context, attrs, defStyle);
	}
	public ScrollingTextView(final Context context, final AttributeSet attrs) 
	{
		super(context, attrs);
	}
	public ScrollingTextView(final Context context) 
	{
		super(context);
	}
	@Override
	public boolean isFocused() 
	{
        // Always true, whatever the real focus is.
        return true;
    }
	@Override
	protected void onFocusChanged(final boolean focused, final int direction, final Rect previouslyFocusedRect) 
	{
        // Focus losses never reach TextView.
        if (focused)
        {
        	super.onFocusChanged(focused, direction, previouslyFocusedRect);
        }
	}
	@Override
	public void onWindowFocusChanged(final boolean focused) 
	{
		// Losing window focus is dropped as well.
		if (focused)
		{
			super.onWindowFocusChanged(focused);
		}
	}
}
