/*
 * Loads a 400 by 300 bitmap, black on the left half and white on the right, into a DocScannerView
 * inside a real activity, waits until the view has made its crop, and checks that the shown image
 * keeps the source's shape and that the crop covers the whole picture. NATIVE graphics mode makes
 * Robolectric's bitmaps hold real pixels, so drawn colours can be read back with getPixel.
 */
package com.brarovex.qshare.imageprocessing.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.ImageView;

import com.brarovex.qshare.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import android.app.Activity;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "mdpi")
public class DocScannerViewTest {

    /** The whole image is scaled into the view and the border around it crops all of it. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void loadedImageIsCroppedOnceByTheBorder() throws Exception {
        // A set-up activity gives the view a window to be laid out in once it is the content view.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DocScannerView v = new DocScannerView(activity, null);
        // black left half, white right half
        Bitmap source = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        source.eraseColor(Color.WHITE);
        Canvas canvas = new Canvas(source);
        // Clipping to the left 200 px limits the black fill to that half.
        canvas.clipRect(0, 0, 200, 300);
        canvas.drawColor(Color.BLACK);
        // The bitmap is set before the view is attached, so it is there when the first layout
        // runs.
        v.setSourceBitmap(source);
        activity.setContentView(v);
        // The crop is not ready right after attaching; each round runs pending main-looper work
        // and then sleeps 50 ms, for at most 100 rounds (about five seconds).
        for (int i = 0; i < 100 && v.getCropBitmap() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        Bitmap crop = v.getCropBitmap();
        assertNotNull(crop);
        Bitmap shown = ((BitmapDrawable) ((ImageView) v.findViewById(R.id.iv_base)).getDrawable()).getBitmap();
        // 400 / 300 is about 1.333; the tolerance allows for rounding when the image is scaled to
        // the view.
        assertEquals(4 / 3f, shown.getWidth() / (float) shown.getHeight(), 0.02f);
        // Sampling a tenth of the width on each side of the middle keeps the checks clear of the
        // black-white seam, which stays in the middle only if the crop spans the whole image.
        assertEquals(Color.BLACK, crop.getPixel(crop.getWidth() * 2 / 5, crop.getHeight() / 2));
        assertEquals(Color.WHITE, crop.getPixel(crop.getWidth() * 3 / 5, crop.getHeight() / 2));
    }
}
