package com.brarovex.qshare.client.home;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import app.cast.CastMessages;
import app.cast.ConnectionManager;
import app.cast.SocketClient;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * A connected session for the tests: the app's own connect path against the receiver stand-in
 * (clientInfo answered by hostInfo), then HomeActivity started as the search screen starts it.
 */
public class Session {
    public static ActivityController<HomeActivity> connectAndOpenHome(String address) throws InterruptedException {
        CountDownLatch hostInfo = new CountDownLatch(1);
        SocketClient.getInstance().addCallback("test", new SocketClient.ConnectionCallback2() {
            @Override
            public boolean onMessage(String message) {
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
        ConnectionManager.getInstance().setHostIp(address);
        SocketClient.getInstance().connectToHost(address, false);
        assertTrue("no hostInfo", hostInfo.await(15, TimeUnit.SECONDS));
        SocketClient.getInstance().removeCallback("test");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class);
        return Robolectric.buildActivity(HomeActivity.class, intent).setup();
    }

    /** Idles the main looper until the condition holds, at most the given seconds. */
    public static void idleUntil(BooleanSupplier condition, int seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
    }
}
