package com.brarovex.qshare.imageprocessing.view;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import android.app.Activity;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "mdpi")
public class DocScannerViewTest {

    @Test
    public void loadedImageIsCroppedOnceByTheBorder() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DocScannerView v = new DocScannerView(activity, null);
        v.setSourceBitmap(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888));
        activity.setContentView(v);
        for (int i = 0; i < 100 && v.getCropBitmap() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertNotNull(v.getCropBitmap());
    }
}
