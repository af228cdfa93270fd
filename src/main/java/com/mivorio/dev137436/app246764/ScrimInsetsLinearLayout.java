/*
 * A LinearLayout that paints a scrim drawable over the window-inset strips along its four edges.
 * init reads the drawable and turns off self-drawing, fitSystemWindows records the insets and
 * turns drawing back on when a scrim exists, and draw paints top, bottom, left and right strips
 * over the children.
 */
package com.mivorio.dev137436.app246764;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ScrimInsetsLinearLayout extends LinearLayout
{
    private Drawable scrim;
    /**
     * Stays null until fitSystemWindows runs; until then draw paints no scrim.
     */
    private Rect insets;
    private Rect scrimBounds = new Rect();
    private ScrimInsetsLinearLayout.InsetsCallback insetsCallback;

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        // Uses the same styleable as ScrimInsetsFrameLayout, so both layouts read one
        // insetForeground attribute, and without it nothing is ever drawn.
        final TypedArray a = context.obtainStyledAttributes(
                attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (a == null) {
            return;
        }

        scrim = a.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
        a.recycle();

        // Drawing stays off until insets arrive.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        // The scrim is painted after the children, so it covers them.
        super.draw(canvas);

        int width = getWidth();
        int height = getHeight();
        if (insets != null && scrim != null) {
            int sc = canvas.save();
            // Translating by the scroll offset keeps the strips fixed to the visible area.
            canvas.translate(getScrollX(), getScrollY());
            // Top
            scrimBounds.set(0, 0, width, insets.top);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);
            // Bottom
            scrimBounds.set(0, height - insets.bottom, width, height);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);
            // Left
            scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
            scrim.setBounds(scrimBounds);
            // The left and right strips run between the top and bottom strips; with a height of
            // 1920, top 63 and bottom 126 they span y from 63 to 1794, so no corner is painted
            // twice.
            scrim.draw(canvas);
            // Right
            scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Stores a copy of the given Rect.
        this.insets = new Rect(insets);
        setWillNotDraw(scrim == null);
        // Schedules a redraw on the next animation frame so the new strips show.
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        // True marks the insets as consumed, so children do not receive them.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if(scrim != null) {
            // While attached, the drawable's invalidations redraw this view; the link is cleared
            // on detach.
            scrim.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if(scrim != null) {
            scrim.setCallback(null);
        }
    }

    public void setOnInsetsCallback(ScrimInsetsLinearLayout.InsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }

    public static  interface InsetsCallback {

    }
}
