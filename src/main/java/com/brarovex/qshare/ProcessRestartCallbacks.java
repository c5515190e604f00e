/*
 * Activity lifecycle callbacks that send the user back to MainActivity whenever an activity is
 * created while MyApplication.isKilled is still set. The flag stays set in a fresh process until
 * MainActivity is created either as a task root or while no activity is started. startedCount is
 * kept by the start and stop callbacks and read only in onActivityCreated.
 */
package com.brarovex.qshare;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import logging.Logger;

public class ProcessRestartCallbacks implements Application.ActivityLifecycleCallbacks {
    private int startedCount = 0;

    /**
     * CLEAR_TASK together with NEW_TASK discards the existing task. The zero transition hides the
     * switch before the calling activity is finished.
     */
    private void restartApp(Activity activity) {
        Intent mainIntent = new Intent(activity, MainActivity.class);
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(mainIntent);
        activity.overridePendingTransition(0, 0);
        activity.finish();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        Logger.verbose("onActivityCreated activity=(" + activity + ") bundle=(" + savedInstanceState + ")");

        // For example, when a new process first creates a screen other than MainActivity, isKilled
        // is still true, so that screen is replaced by MainActivity. MainActivity then starts as
        // the task root and clears the flag.
        if (activity instanceof MainActivity && (startedCount == 0 || activity.isTaskRoot())) {
            Logger.verbose("onActivityCreated set isKilled false ");
            MyApplication.isKilled = false;
        }
        if (MyApplication.isKilled) {
            Logger.error("onActivityCreated isKilled == true, start restartApp");
            restartApp(activity);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        Logger.verbose("onActivityStarted activity=%s", activity);
        // Counts activities that are started but not yet stopped. The check above uses 0 as the
        // test for nothing being visible.
        startedCount++;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        Logger.verbose("onActivityResumed activity=%s", activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        Logger.verbose("onActivityPaused activity=%s", activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        Logger.verbose("onActivityStopped activity=%s", activity);
        startedCount--;
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        Logger.verbose("onActivitySaveInstanceState activity=(" + activity + ") bundle=(" + outState + ")");
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        Logger.verbose("onActivityDestroyed activity=%s", activity);
    }
}
