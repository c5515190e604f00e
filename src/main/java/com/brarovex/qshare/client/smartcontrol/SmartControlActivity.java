package com.brarovex.qshare.client.smartcontrol;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import app.cast.EventMessage;
import app.ui.SmartControlHomeFragment;

import com.brarovex.qshare.MyApplication;
import com.brarovex.qshare.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import logging.Logger;

/**
 * Opened from the host screen. Holds SmartControlHomeFragment, the remote touchpad, and, like
 * ControlActivity, goes back to search when the heartbeat is lost.
 */
public class SmartControlActivity extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_smart_control);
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
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }
}
