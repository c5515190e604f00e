/*
 * Application object that tracks whether any activity is visible and reacts when the app moves
 * between foreground and background. Its own lifecycle callbacks count started activities,
 * ignoring stops caused by configuration changes. On those transitions it applies a deferred host
 * setting, shows or cancels the casting notification, and, when an activity is destroyed, decides
 * whether to tear down the cast connection. onCreate sets up logging, device metrics and config,
 * registers itself and a ProcessRestartCallbacks instance, and reads two keys. The static instance
 * and context stay null until onCreate has run.
 */
package com.brarovex.qshare;

import app.cast.CastMessages;
import app.cast.AppConfig;
import app.cast.EventMessage;
import app.cast.SocketClient;
import app.common.AndroidLogger;
import app.common.DialogHelper;
import app.common.NotificationHelper;
import app.common.ShareUtils;
import app.common.ToastUtil;
import device.DeviceMetrics;
import device.DeviceMetricsReader;
import org.greenrobot.eventbus.EventBus;
import logging.Logger;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.projection.MediaProjection;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.core.app.NotificationManagerCompat;

import com.brarovex.qshare.client.home.HomeActivity;
import com.brarovex.qshare.client.search.SearchActivity;
import com.brarovex.securekey.crypto.SecureKeyManager;

public class MyApplication extends Application implements Application.ActivityLifecycleCallbacks {
    /**
     * Starts true in every new process. ProcessRestartCallbacks clears it when MainActivity is
     * created, and restarts through MainActivity while it is still set.
     */
    public static boolean isKilled = true;
    private Activity currentActivity;
    private static MyApplication instance;
    /**
     * Number of activities between onStart and onStop, so 0 means nothing is visible.
     */
    private int startedActivityCount = 0;
    /**
     * Set from the activity stopping last. During a rotation the stop takes the count from 1 to 0
     * with this flag true, so no background entry happens. The recreated activity then takes the
     * count from 0 to 1 with the flag still true, so no foreground entry happens either.
     */
    private boolean isChangingConfigurations = false;
    private boolean inBackground = true;
    /**
     * A host change requested while the app is in the background, applied at the next entry to the
     * foreground.
     */
    public enum HostState {
        NONE,
        ENABLE_HOST,
        DISABLE_HOST
    }
    private HostState hostState = HostState.NONE;
    private MediaProjection mediaProjection;
    public static String defaultKey;
    public static String regionKey;

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedActivityCount++;
        // Only the transition from 0 to 1 counts as entering the foreground. For example, opening
        // a second screen takes the count from 1 to 2 and does nothing here.
        if (startedActivityCount == 1 && !isChangingConfigurations) {
            Logger.debug( "application enters foreground");
            inBackground = false;
            updateHostStateOnForeground();
            resumeCastingIfNeeded();
        }
    }

    private void updateHostStateOnForeground() {
        // Applies a pending host state once and resets it to NONE, so it is not applied again on a
        // later return to the foreground.
        switch (hostState) {
            case ENABLE_HOST:
                hostState = HostState.NONE;
                AppConfig.getInstance().setIsHost(true);
                break;

            case DISABLE_HOST:
                hostState = HostState.NONE;
                AppConfig.getInstance().setIsHost(false);
                break;

            default:
                break;
        }
    }

    private void resumeCastingIfNeeded() {
        // Removes the notification that showCastingNotification posted when the app went to the
        // background during a cast.
        if (AppConfig.getInstance().isCastStarted()) {
            NotificationHelper.getInstance(this).cancelNotification(NotificationHelper.NotificationType.CASTING);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // The most recently resumed activity, read by getCurrentActivity and onConnectionClosed.
        currentActivity = activity;
        ShareUtils.setKeepScreenOn(activity,true);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        ShareUtils.setKeepScreenOn(activity,false);
    }

    public static void stopCastOnMainThread() {
        // Posts to the main looper so the dialog is dismissed on the UI thread, whichever thread
        // calls this method.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                DialogHelper.dismissDialog();
            }
        });
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Read before the decrement so the check below knows whether this stop is part of a
        // configuration change.
        isChangingConfigurations = activity.isChangingConfigurations();
        startedActivityCount--;
        if (startedActivityCount == 0 && !isChangingConfigurations) {
            Logger.debug("application back to background");
            inBackground = true;
            showCastingNotification();
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    private static Context appContext;

    public static Context getContext() {
        return appContext;
    }

    public static MyApplication getInstance() {
        return instance;
    }

    private void initLogger() {
        Logger.setSink(new AndroidLogger());
    }

    private void showCastingNotification() {
        if (AppConfig.getInstance().isCastStarted()) {
            final String contentText = getString(R.string.notification_bg_show_text);
            NotificationHelper.NotificationType type = NotificationHelper.NotificationType.CASTING;
            NotificationHelper.getInstance(this).show(contentText, "", type);
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        Logger.error("mInBackground: " + inBackground + ", IsAutoReconnect: " + SocketClient.getInstance().reconnecting);
        // MainActivity finishes itself on most launches, so its destruction must not trigger a
        // cast teardown.
        if (activity instanceof MainActivity) {
            Logger.verbose("MainActivity destroyed (redundant launch), ignoring stopCast.");
            return;
        }

        // Teardown happens only when the app is in the background and the socket client is not
        // reconnecting. The disconnect message is sent for any destroyed activity, but the cast
        // stop and the config and connection resets run only for HomeActivity.
        if (inBackground && !SocketClient.getInstance().reconnecting) {
            CastMessages.sendDisconnect();
            if (activity instanceof HomeActivity) {
                ((HomeActivity) activity).stopCastNow();
                AppConfig.getInstance().reset();
                AppConfig.getInstance().resetReconnect();
                SocketClient.getInstance().resetConnectionAsync();
            }
            Logger.error("app in Background and destroyed, Activity: %s", activity.getClass().getSimpleName());
        }
        if (currentActivity != null) {
            Logger.error("onActivityDestroyed, mCurrentActivity: %s", currentActivity.getClass().getSimpleName());
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int orientation = newConfig.orientation;
        // Republishes orientation changes on the EventBus as string events. Other orientation
        // values post nothing.
        switch(orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                EventBus.getDefault().post(new EventMessage("orientation_landscape"));
                break;

            case Configuration.ORIENTATION_PORTRAIT:
                EventBus.getDefault().post(new EventMessage("orientation_portrait"));
                break;
        }
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public MediaProjection getMediaProjection() {
        return mediaProjection;
    }

    public boolean isInBackground() {
        return inBackground;
    }

    public void setHostState(HostState hostState) {
        this.hostState = hostState;
    }

    public void setMediaProjection(MediaProjection mediaProjection) {
        this.mediaProjection = mediaProjection;
    }

    public boolean keepAlive = false;

    public static void showToast(String message) {
        // Posts to the main looper so the toast is shown on the UI thread. It needs appContext,
        // which is set only in onCreate.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ToastUtil.showToast(appContext, message, Toast.LENGTH_SHORT);
            }
        });
    }

    public void backToHome() {
        Logger.debug("backToHome");
        Intent intent = new Intent(this, HomeActivity.class);
        // NEW_TASK is required because the activity is started from the application context rather
        // than from an activity. CLEAR_TOP brings an existing HomeActivity forward and removes the
        // screens above it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * False when the user turned the app's notifications off.
     */
    public boolean isNotificationEnabled() {
        return NotificationManagerCompat.from(this).areNotificationsEnabled();
    }

    /**
     * The receiver closed the link: leaves the cast screens for the search screen.
     */
    public void onConnectionClosed() {
        Logger.debug("onConnectionClosed");
        // Skips the restart when the search screen is the one last resumed, so no second copy is
        // stacked.
        if (!(currentActivity instanceof SearchActivity)) {
            backToSearch();
        }
    }

    public void backToSearch() {
        Logger.debug("backToSearch");
        Intent intent = new Intent(this, SearchActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initLogger();
        Logger.debug("onCreate");
        // instance and appContext are set here, so the static getters return null until this
        // point.
        instance = this;
        appContext = getApplicationContext();
        DeviceMetrics.apiLevel = DeviceMetricsReader.readApiLevel();
        DeviceMetrics.dpi = DeviceMetricsReader.readDpi(this);
        Logger.debug("api: " + DeviceMetrics.apiLevel + ", dpi: " + DeviceMetrics.dpi);
        AppConfig.getInstance().init(this);
        // Two separate callback objects are registered: this one for foreground tracking, and
        // ProcessRestartCallbacks for routing launches back through MainActivity.
        registerActivityLifecycleCallbacks(this);

        ProcessRestartCallbacks processRestartCallbacks = new ProcessRestartCallbacks();
        registerActivityLifecycleCallbacks(processRestartCallbacks);

        // The provider is set immediately before each read, so the default key and the region key
        // are each read with their own KeyType.
        SecureKeyManager.setKeyProvider(new SecureKeyProvider(SecureKeyProvider.KeyType.DEFAULT));
        defaultKey = SecureKeyManager.readKey(appContext, 2131689505);
        SecureKeyManager.setKeyProvider(new SecureKeyProvider(SecureKeyProvider.KeyType.REGION));
        regionKey = SecureKeyManager.readKey(appContext, 2131689514);
    }
}
