/*
 * A RelativeLayout that paints a scrim drawable over the window-inset strips on its four edges.
 * init loads the drawable and disables self-drawing; fitSystemWindows saves the insets and
 * re-enables drawing only if a scrim exists; draw then covers the top, bottom, left and right
 * strips over the children.
 */
package com.mivorio.dev137436.app246764;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ScrimInsetsRelativeLayout extends RelativeLayout
{
    private Drawable scrim;
    /**
     * Null until the first fitSystemWindows call, so no scrim is drawn before insets are known.
     */
    private Rect insets;
    private Rect scrimBounds = new Rect();
    private ScrimInsetsRelativeLayout.InsetsCallback insetsCallback;

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        // Reads the styleable declared for ScrimInsetsFrameLayout, so this layout takes the same
        // insetForeground attribute; without it the scrim stays null.
        final TypedArray a = context.obtainStyledAttributes(
                attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (a == null) {
            return;
        }

        scrim = a.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
        a.recycle();

        // fitSystemWindows turns drawing back on once insets are known and a scrim exists.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        // Children first, so the scrim ends up over them.
        super.draw(canvas);

        int width = getWidth();
        int height = getHeight();
        if (insets != null && scrim != null) {
            int sc = canvas.save();
            // The scroll offset is added so the strips stay on the visible edges.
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
            // Side strips stop at the top and bottom strips; for a width of 1080 and a right inset
            // of 0 the right strip is (1080,top,1080,bottom), which is empty.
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
        // Copies the Rect rather than keeping the given one.
        this.insets = new Rect(insets);
        setWillNotDraw(scrim == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        // Returning true consumes the insets, so they do not reach the children.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if(scrim != null) {
            // Registering as the drawable's callback while attached lets its invalidations redraw
            // the view; it is removed on detach.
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

    public void setOnInsetsCallback(ScrimInsetsRelativeLayout.InsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }

    public static  interface InsetsCallback {

    }

}
