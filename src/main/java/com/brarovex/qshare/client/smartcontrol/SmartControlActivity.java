/*
 * Hosts the remote's fragment and ties two lifetimes to this activity. The HTTP service binding
 * lasts from onCreate to onDestroy. The EventBus subscription lasts from onResume to onPause, and
 * through it a no_heartbeat event sends the app back to search.
 */
package com.brarovex.qshare.client.smartcontrol;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import app.cast.EventMessage;
import app.ui.SmartControlHomeFragment;

import com.brarovex.qshare.MyApplication;
import com.brarovex.qshare.R;
import com.brarovex.qshare.httpserver.HttpService;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import logging.Logger;

/**
 * Opened from the host screen. Holds SmartControlHomeFragment, the remote touchpad, and, like
 * ControlActivity, goes back to search when the heartbeat is lost.
 */
public class SmartControlActivity extends AppCompatActivity {

    /** Keeps the phone's HTTP server up while the remote is open: the receiver fetches the recorded voice from it. */
    private final ServiceConnection httpConnection = new ServiceConnection() {
        // The callbacks stay empty because nothing is called on the service's binder.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_smart_control);
        // BIND_AUTO_CREATE starts the service if needed and keeps it running while this binding
        // lasts.
        bindService(new Intent(this, HttpService.class), httpConnection, BIND_AUTO_CREATE);
        // A recreated activity gets its fragment back from the saved state.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.smart_control_container, new SmartControlHomeFragment())
                    .commit();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventMessage event) {
        if ("no_heartbeat".equals(event.getName())) {
            Logger.d("SmartControl, no heart beat");
            MyApplication.getInstance().keepAlive = true;
            MyApplication.getInstance().backToSearch();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Events arrive only while the activity is resumed, so a heartbeat loss posted while it is
        // paused does not reach it.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregistering here keeps each registration paired with onResume; EventBus throws on a
        // second register of the same subscriber.
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the bindService in onCreate.
        unbindService(httpConnection);
    }
}
