/*
 * Measures AspectRatioImageView and draws MaxTextureSizeLinearLayout in a real activity, checking
 * their results with worked numbers. The image view takes its bounds from a fraction of an
 * ancestor named by id, not from the measure spec it is given. The layout copies the canvas's
 * bitmap limits into the static BitmapLimits fields on a hardware draw.
 */
package com.mivorio.dev540217.app739743;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.RecordingCanvas;
import android.graphics.RenderNode;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Native graphics mode gives RenderNode a recording canvas that reports hardware acceleration and
 * real bitmap limits, which the second test needs.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CustomViewsTest {

    @Test
    public void aspectRatioImageViewFitsItsDrawableIntoAFractionOfTheNamedAncestor() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout target = new FrameLayout(activity);
        // The ancestor carries the id that the targetView attribute names, so the view can find it
        // when measured.
        target.setId(R.id.toolbar);
        target.setLayoutParams(new FrameLayout.LayoutParams(400, 300));
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.arivA_adjust, "width|height")
                .addAttribute(R.attr.arivB_targetView, "@id/toolbar")
                .addAttribute(R.attr.arivC_widthRatio, "0.5")
                .addAttribute(R.attr.arivD_heightRatio, "0.5")
                .build();
        AspectRatioImageView image = new AspectRatioImageView(activity, attrs);
        image.setImageDrawable(new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888)));
        // The image is added and the ancestor measured at an exact 400x300 before the image
        // measures itself, so the ancestor's size is known by then.
        target.addView(image);
        target.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));

        // The AT_MOST 1000 specs are far larger than the result, which shows that the bound comes
        // from the ancestor, not from the spec.
        image.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        // Bounds 200x150 (half the ancestor); the 2:1 drawable scales by 2 to 200x100.
        assertEquals(200, image.getMeasuredWidth());
        assertEquals(100, image.getMeasuredHeight());
    }

    @Test
    public void maxTextureSizeLinearLayoutRecordsTheLimitsOnItsFirstHardwareDraw() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MaxTextureSizeLinearLayout layout = new MaxTextureSizeLinearLayout(activity, null);
        RenderNode node = new RenderNode("test");
        node.setPosition(0, 0, 10, 10);
        RecordingCanvas canvas = node.beginRecording();
        assertTrue(canvas.isHardwareAccelerated());
        // BitmapLimits is static and shared across tests, so it is zeroed first; the equality
        // checks then prove that this onDraw wrote the values.
        BitmapLimits.maxWidth = 0;
        BitmapLimits.maxHeight = 0;
        layout.onDraw(canvas);
        node.endRecording();
        assertEquals(canvas.getMaximumBitmapWidth(), BitmapLimits.maxWidth);
        assertEquals(canvas.getMaximumBitmapHeight(), BitmapLimits.maxHeight);
        assertTrue(BitmapLimits.maxWidth > 0);
        // After its first hardware draw the layout has set willNotDraw, so it is not asked to draw
        // again.
        assertTrue(layout.willNotDraw());
    }
}
