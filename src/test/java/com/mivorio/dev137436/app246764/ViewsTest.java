/*
 * Draws views into bitmaps and checks pixels and state: each scrim insets layout paints its
 * insetForeground only over the inset strips, the track title keeps focus and is ellipsized as a
 * marquee, the recycler drops its adapter when the activity is destroyed, and Glide as started by
 * the app decodes ARGB_8888.
 */
package com.mivorio.dev137436.app246764;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.WindowInsets;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;

/**
 * Native graphics mode makes view drawing really write pixels into the Bitmap, which the pixel
 * checks depend on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewsTest
{
    /**
     * Top, bottom, left and right strip, and the middle, of a 100 x 100 view drawn on white.
     */
    private static int[] draw(View view)
    {
        view.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 100, 100);
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        // The white fill means any pixel the view leaves unpainted reads as Color.WHITE.
        bitmap.eraseColor(Color.WHITE);
        view.draw(new Canvas(bitmap));
        // With insets left 6, top 10, right 4, bottom 20, the samples (50,5), (50,95), (3,50) and
        // (97,50) each fall inside one strip, and (50,50) falls inside none.
        return new int[] {bitmap.getPixel(50, 5), bitmap.getPixel(50, 95), bitmap.getPixel(3, 50), bitmap.getPixel(97, 50), bitmap.getPixel(50, 50)};
    }

    @Test
    public void eachScrimInsetsLayoutDrawsItsScrimOverTheInsetsOnly()
    {
        // The activity is only built, not created; it serves as the Context for the layouts.
        ActivityController<Radio22798> controller = Robolectric.buildActivity(Radio22798.class);
        AttributeSet scrim = Robolectric.buildAttributeSet().addAttribute(R.attr.insetForeground, "#FF0000").build();
        View[] layouts = {new ScrimInsetsFrameLayout(controller.get(), scrim), new ScrimInsetsLinearLayout(controller.get(), scrim), new ScrimInsetsRelativeLayout(controller.get(), scrim)};
        for (View layout : layouts)
        {
            // Before any insets are applied, nothing is drawn over the top strip.
            assertEquals(Color.WHITE, draw(layout)[0]);
            layout.dispatchApplyWindowInsets(new WindowInsets.Builder().setSystemWindowInsets(Insets.of(6, 10, 4, 20)).build());
            int[] pixels = draw(layout);
            int[] expected = {Color.RED, Color.RED, Color.RED, Color.RED, Color.WHITE};
            for (int i = 0; i < expected.length; i++)
            {
                assertEquals(layout.getClass().getSimpleName() + " pixel " + i, expected[i], pixels[i]);
            }
        }
    }

    @Test
    public void theTrackTitleScrollsWithoutFocusAndTheListDropsItsAdapter() throws Exception
    {
        AppHost host = new AppHost();
        ActivityController<Radio22798> controller = host.launch();
        TextView title = (TextView)controller.get().findViewById(R.id.track_title);
        title.clearFocus();
        // The title still reports focus after clearFocus, which lets the marquee scroll without
        // the user focusing it.
        assertTrue(title.isFocused());
        assertEquals(TextUtils.TruncateAt.MARQUEE, title.getEllipsize());
        DetachingRecyclerView list = (DetachingRecyclerView)controller.get().findViewById(R.id.recycler);
        assertNotNull(list.getAdapter());
        // The adapter is checked once the activity has gone through pause, stop and destroy.
        controller.pause().stop().destroy();
        assertNull(list.getAdapter());
        host.shutdown();
    }

    @Test
    public void glideStartedInTheAppDecodesArgb8888() throws Exception
    {
        Glide glide = Glide.get(Robolectric.buildActivity(Radio22798.class).get());
        // decodeFormat is a private Glide field read by reflection, so this check breaks if Glide
        // renames it.
        Field format = Glide.class.getDeclaredField("decodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.get(glide));
    }
}
