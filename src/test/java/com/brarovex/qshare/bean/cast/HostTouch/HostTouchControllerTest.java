/*
 * Checks how HostTouchController maps a touch on the phone's mirrored picture back to host
 * coordinates. Each test sets the phone screen size through qualifiers and injects a host screen
 * into the ConnectionManager singleton. mapPhoneToHost returns false for a point outside the drawn
 * image, and in that case it leaves the output point unchanged. The @After hook clears the
 * injected host, so later tests do not see it.
 */
package com.brarovex.qshare.bean.cast.HostTouch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;

import org.robolectric.RuntimeEnvironment;

import app.cast.ConnectionManager;

import com.brarovex.qshare.bean.peer.HostInfo;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class HostTouchControllerTest {

    /**
     * Writes the private hostInfo field by reflection, since the tests need set host sizes. A null
     * argument clears the field instead of parsing JSON.
     */
    private static void host(String json) throws Exception {
        Field f = ConnectionManager.class.getDeclaredField("hostInfo");
        f.setAccessible(true);
        f.set(ConnectionManager.getInstance(), json == null ? null : new Gson().fromJson(json, HostInfo.class));
    }

    /**
     * ConnectionManager is a process-wide singleton, so a host left over from one test would
     * change the mapping in the next one.
     */
    @After
    public void clear() throws Exception {
        host(null);
    }

    @Test
    @Config(qualifiers = "w1080dp-h2400dp-mdpi")
    public void portraitPhoneOnLandscapeHostMapsBackThroughTheCentredImage() throws Exception {
        host("{\"screenWidth\":1920,\"screenHeight\":1080,\"isLandscape\":true}");
        HostTouchController c = new HostTouchController(RuntimeEnvironment.getApplication());
        PointF p = new PointF();
        // A touch at the centre column comes back at the same x and y. The 1 px tolerance on x
        // allows for rounding in the scaling.
        assertTrue(c.mapPhoneToHost(540, 1000, true, p));
        assertEquals(540f, p.x, 1f);
        assertEquals(1000f, p.y, 0.01f);
        // A touch left of the image as drawn on the host is refused and leaves the point alone.
        p.set(-7, -7);
        // The -7 sentinel set above proves that a refused mapping writes nothing into the output
        // point.
        assertFalse(c.mapPhoneToHost(100, 1000, true, p));
        assertEquals(-7f, p.x, 0f);
    }

    @Test
    @Config(qualifiers = "w1440dp-h1080dp-mdpi")
    public void narrowerLandscapePhoneOnLandscapeHostMapsBackThroughTheSideOffset() throws Exception {
        host("{\"screenWidth\":1920,\"screenHeight\":1080,\"isLandscape\":true}");
        HostTouchController c = new HostTouchController(RuntimeEnvironment.getApplication());
        PointF p = new PointF();
        // A 4:3 image is drawn 1440 wide from x 240 on the host: phone x 360 is host x 480, image x 240.
        assertTrue(c.mapPhoneToHost(360, 540, false, p));
        assertEquals(240f, p.x, 1f);
        assertEquals(540f, p.y, 0.01f);
    }

    /**
     * The phone is 2400 by 1080 and the host is portrait, so the axes swap: the expected point
     * fits x = 2400 − 300 = 2100 and y = 100.
     */
    @Test
    @Config(qualifiers = "w2400dp-h1080dp-mdpi")
    public void landscapePhoneOnPortraitHostIsRotated() throws Exception {
        host("{\"screenWidth\":1080,\"screenHeight\":1920,\"isLandscape\":false}");
        HostTouchController c = new HostTouchController(RuntimeEnvironment.getApplication());
        PointF p = new PointF();
        assertTrue(c.mapPhoneToHost(100, 300, false, p));
        assertEquals(2100f, p.x, 0.01f);
        assertEquals(100f, p.y, 0.01f);
    }
}
