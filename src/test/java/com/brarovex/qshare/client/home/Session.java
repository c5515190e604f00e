/*
 * Helpers that bring the app into a connected state through its own code. connect registers a
 * temporary callback on the shared SocketClient, answers the password step by sending the client
 * info, and blocks until hostInfo arrives. connectAndOpenHome then builds HomeActivity, so the
 * activity only exists once the connection is finished. startScreenCast continues from the home
 * screen through the media-projection result and the capture service. idleUntil is the polling
 * loop the tests use to wait for asynchronous work.
 */
package com.brarovex.qshare.client.home;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.os.Binder;
import android.os.Bundle;
import android.os.IInterface;

import org.robolectric.RuntimeEnvironment;

import app.cast.CastMessages;
import app.cast.ConnectionManager;
import app.cast.SocketClient;

import com.brarovex.qshare.MyApplication;
import com.brarovex.qshare.R;

import java.lang.reflect.Proxy;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

/**
 * A connected session for the tests: the app's own connect path against the receiver stand-in
 * (clientInfo answered by hostInfo), then HomeActivity started as the search screen starts it.
 */
public class Session {
    /**
     * The connect has finished before the activity is built, and setup runs the activity through
     * to resumed and visible.
     */
    public static ActivityController<HomeActivity> connectAndOpenHome(String address) throws InterruptedException {
        connect(address);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class);
        return Robolectric.buildActivity(HomeActivity.class, intent).setup();
    }

    /** The app's own connect path, up to the receiver's hostInfo. */
    public static void connect(String address) throws InterruptedException {
        // Counted down once by the hostInfo handler below; the await after connecting blocks on
        // it.
        CountDownLatch hostInfo = new CountDownLatch(1);
        // Registered under the key "test" before connecting, so no early message is missed; the
        // same key removes it afterwards.
        SocketClient.getInstance().addCallback("test", new SocketClient.ConnectionCallback() {
            @Override
            public boolean onMessage(String message) {
                // Every message is offered to both parsers, and each acts only on its own message
                // type. When no password is required, the client info is sent, which the receiver
                // answers with hostInfo.
                CastMessages.receiveConnectPasswordAction(message, new CastMessages.ConnectPasswordActionListener() {
                    @Override
                    public void onAuthenticationRequired() {
                    }

                    @Override
                    public void onAuthenticationNotRequired() {
                        CastMessages.sendClientInfo();
                    }
                });
                CastMessages.receiveHostInfo(message, hostInfo::countDown);
                return false;
            }

            @Override
            public void onConnect() {
            }

            @Override
            public void onReconnectGiveUp() {
            }

            @Override
            public void onDisconnect() {
            }

            @Override
            public void onReset() {
            }
        });
        // The host address is set on ConnectionManager before SocketClient connects to that same
        // address.
        ConnectionManager.getInstance().setHostIp(address);
        SocketClient.getInstance().connectToHost(address, false);
        // Fails the test when hostInfo has not arrived within 15 seconds.
        assertTrue("no hostInfo", hostInfo.await(15, TimeUnit.SECONDS));
        SocketClient.getInstance().removeCallback("test");
    }

    /**
     * The home screen of a session; the user presses the screen-cast button and allows the
     * capture; the system starts the capture service, and the cast starts. The projection's system
     * side answers every call with nothing.
     */
    public static ActivityController<HomeActivity> startScreenCast(String address) throws InterruptedException {
        MyApplication.isKilled = false;
        ShadowSettings.setCanDrawOverlays(true);
        ActivityController<HomeActivity> controller = connectAndOpenHome(address);
        HomeActivity activity = controller.get();
        ShadowLooper.idleMainLooper();
        // The click is expected to start the projection consent screen for a result; the lines
        // below answer it.
        activity.findViewById(R.id.btn_screen_cast).performClick();
        // A plain Binder that carries a dynamic proxy of IMediaProjection. asBinder returns the
        // Binder itself, boolean methods return false, int methods return 0 and all others return
        // null, so each call the app makes on the projection returns without effect.
        Binder system = new Binder();
        system.attachInterface((IInterface) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class<?>[]{IMediaProjection.class}, (proxy, method, args) -> method.getName().equals("asBinder") ? system
                        : method.getReturnType() == boolean.class ? Boolean.FALSE : method.getReturnType() == int.class ? 0 : null),
                IMediaProjection.class.getName());
        Bundle extras = new Bundle();
        // The Binder goes into the extras of the result under this key, which is where the app's
        // projection request will look for it.
        extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", system);
        ShadowActivity shadow = shadowOf(activity);
        // Answers RESULT_OK to the exact intent the click started, taken off the shadow's queue;
        // if the click started nothing, the queue returns null and this line throws.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().putExtras(extras));
        // The result handling is expected to start the capture service; that intent is built into
        // a service and given one start command with startId 1.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(CaptureScreenService.class, service).create().startCommand(0, 1);
        // Idles once more, so work posted by the service start has run before the controller is
        // returned.
        ShadowLooper.idleMainLooper();
        return controller;
    }

    /** Idles the main looper until the condition holds, at most the given seconds. */
    public static void idleUntil(BooleanSupplier condition, int seconds) throws InterruptedException {
        // Wall-clock deadline in milliseconds; seconds is widened to long before the
        // multiplication.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            // The deadline is checked only while the condition is false, so a condition that
            // already holds returns at once, even with zero seconds.
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            // The sleep gives work on other threads time to post to the main looper before the
            // next idle.
            Thread.sleep(50);
        }
    }
}
