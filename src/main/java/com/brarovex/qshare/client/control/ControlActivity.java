/*
 * Runs the control screen and swaps fragments in one container, depending on whether AppConfig
 * marks this device as host and ConnectionManager holds a client list. While the activity is
 * resumed, a socket callback passes every incoming text message through five CastMessages-based
 * handlers in a fixed order. An EventBus subscriber handles the synchronize, abandon and
 * heartbeat-loss events. Host state lives in the AppConfig and MyApplication singletons: closeHost
 * only clears the local flag and finishes, while abandonHost first notifies peers. Socket
 * callbacks may arrive off the main thread, so UI changes are posted with runOnUiThread.
 */
package com.brarovex.qshare.client.control;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.cast.CastMessages;
import app.cast.AppConfig;
import app.cast.ConnectionManager;
import app.cast.EventMessage;
import app.cast.SocketClient;
import app.cast.ToolbarController;
import app.common.DialogHelper;

import app.host.HostNotGetFragment;

import com.brarovex.qshare.MyApplication;
import com.brarovex.qshare.R;
import com.brarovex.qshare.bean.cast.Controller;
import com.brarovex.qshare.bean.transfer.ClientList;
import com.brarovex.qshare.client.smartcontrol.SmartControlActivity;
import com.google.gson.Gson;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import logging.Logger;

public class ControlActivity extends AppCompatActivity {

    /**
     * Read from the launch intent's "isMirror" extra. It is consulted only by the synchronize
     * event, to decide whether to leave.
     */
    private boolean isMirror = false;
    private ClientList hostList;
    private ToolbarController toolbarController;
    private EventBus eventBus;

    /**
     * Re-reads the client list on every call. The host control fragment is shown only when the
     * host flag is set and the list is non-null; otherwise the "not found" fragment is shown.
     * Neither is added to the back stack, so each replaces the other outright.
     */
    private void refreshHostState() {
        hostList = ConnectionManager.getInstance().getClientList();
        if (AppConfig.getInstance().isHost() && hostList != null) {
            Logger.d("show host get fragment");
            showHostGetFragment();
        } else {
            Logger.d("show host not get fragment");
            showFragment(HostNotGetFragment.newInstance(toolbarController), "host_not_get", false);
        }
    }

    /**
     * The three callback actions differ. Primary drops the host role locally without messaging
     * peers. Secondary opens SmartControlActivity only if the host flag is still set at click
     * time. Tertiary pushes the settings fragment onto the back stack, so back returns here.
     */
    private void showHostGetFragment() {
        showFragment(HostControlFragment.newInstance(toolbarController, hostList, new HostControlFragment.HostControlCallback() {
            @Override
            public void onPrimaryAction() {
                Logger.d("abandon host on settings");
                closeHost();
            }

            @Override
            public void onSecondaryAction() {
                Logger.d("onShowSmartControl");
                if (AppConfig.getInstance().isHost()) {
                    Intent intent = new Intent(getApplicationContext(), SmartControlActivity.class);
                    startActivity(intent);
                }
            }

            @Override
            public void onTertiaryAction() {
                Logger.d("onShowAdvSettings");
                showFragment(HostSettingsFragment.newInstance(toolbarController, new HostSettingsFragment.AbandonCallback() {
                    @Override
                    public void onAbandon() {
                        Logger.d("abandon host on adv. settings");
                        abandonHost();
                    }
                }), "host_adv_settings", true);
            }
        }), "host_get", false);
    }

    private void closeHost() {
        AppConfig.getInstance().setIsHost(false);
        finish();
    }

    /**
     * Order of steps: peers are told to switch do-not-disturb off (only if it is on), then the
     * abandon action is sent, then the local flag is cleared and the activity finishes. Last, the
     * application host state is reset to NONE.
     */
    private void abandonHost() {
        if (AppConfig.getInstance().isDoNotDisturb()) {
            CastMessages.sendDoNotDisturb(false);
        }
        CastMessages.sendTransferAction("abandon");
        closeHost();
        MyApplication.getInstance().setHostState(MyApplication.HostState.NONE);
    }

    private void createToolbarController() {
        toolbarController = new ToolbarController(this);
        toolbarController.showTitleOnly(getString(R.string.pre_title));
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Passing null means no saved fragment state is restored; refreshHostState rebuilds the
        // fragments from current state instead.
        super.onCreate(null);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_BEHIND);
        setContentView(R.layout.activity_control);

        // The toolbar controller must exist before refreshHostState, because each fragment
        // receives it in newInstance.
        createToolbarController();
        refreshHostState();

        Intent intent = getIntent();
        if (intent != null) isMirror = intent.getBooleanExtra("isMirror", false);
    }

    /**
     * Only cancel and close react, and both dismiss the current dialog; approve and deny do
     * nothing here.
     */
    private void requestCast(String message) {
        CastMessages.receiveCastAction(this, message, new CastMessages.CastActionListener() {
            @Override
            public void onCancel() {
                Logger.d("cast cancel");
                DialogHelper.dismissDialog();
            }

            @Override
            public void onApprove() {
            }

            @Override
            public void onDeny() {
            }

            @Override
            public void onClose() {
                Logger.d("cast close");
                DialogHelper.dismissDialog();
            }
        });
    }

    private void showConnectionPrompt(String message) {
        CastMessages.receiveCastRequestDialog(this, message);
    }

    /**
     * Approve and abandon rebuild the fragments, since host state may have changed. Deny shows the
     * enable confirmation only while this device is still not host. Forbid picks a dialog from the
     * reason string and ignores any reason other than "disable" or "doNotDisturb".
     */
    private void handleHostRequest(String message) {
        CastMessages.receiveHostAction(message, new CastMessages.HostActionListener() {
            @Override
            public void onCancel() {
                Logger.d("host cancel");
                DialogHelper.dismissDialog();
            }

            @Override
            public void onApprove() {
                Logger.d("host approve");
                DialogHelper.dismissDialog();
                runOnUiThread(() -> refreshHostState());
            }

            @Override
            public void onDeny() {
                Logger.d("host deny");
                DialogHelper.dismissDialog();
                if (!AppConfig.getInstance().isHost()) {
                    runOnUiThread(() -> DialogHelper.showHostEnableConfirm(ControlActivity.this));
                }
            }

            @Override
            public void onForbid(String reason) {
                Logger.d("host forbid");
                runOnUiThread(() -> {
                    switch (reason) {
                        case "disable":
                            DialogHelper.showHostEnableNotice(ControlActivity.this);
                            break;
                        case "doNotDisturb":
                            DialogHelper.showHostEnablePrompt(ControlActivity.this);
                            break;
                        default:
                            break;
                    }
                });
            }

            @Override
            public void onAbandon() {
                Logger.d("host abandon");
                DialogHelper.dismissDialog();
                runOnUiThread(() -> refreshHostState());
            }
        });
    }

    private void handleControllerMessage(String message) {
        // The message is parsed only when it has all four keys. For example, type "hostController"
        // with cmd "transfer" opens the send dialog, showing the device name that
        // ConnectionManager resolves from controllerName; any other type or cmd is ignored.
        if (CastMessages.hasAllKeys(message, "type", "cmd", "action", "controllerName")) {
            Gson gson = new Gson();
            Controller controller = gson.fromJson(message, Controller.class);
            if (controller.getType().equals("hostController") && controller.getCmd().equals("transfer")) {
                Logger.d("receiveController: " + message);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String deviceName = ConnectionManager.getInstance().resolveHostName(controller.getControllerName());
                        DialogHelper.showSendDialog(ControlActivity.this, deviceName);
                    }
                });
            }
        }
    }

    /**
     * On approval, this does the same as closeHost, clearing the host flag and finishing without
     * notifying peers.
     */
    private void handleDisconnect(String message) {
        CastMessages.showTransferRequest(this, message, new CastMessages.RequestApprovedListener() {
            @Override
            public void onApproved() {
                AppConfig.getInstance().setIsHost(false);
                finish();
            }
        });
    }

    /**
     * Posting to the UI thread lets socket-thread callers use this method. replace keeps a single
     * fragment in the container. If commit throws, for example after the state has been saved, the
     * error is logged and the fragment is not shown.
     */
    private void showFragment(Fragment fragment, String tag, boolean addToBackStack) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (addToBackStack) {
                        getSupportFragmentManager().beginTransaction().replace(R.id.control_fragment_container, fragment, tag).addToBackStack(tag).commit();
                    } else {
                        getSupportFragmentManager().beginTransaction().replace(R.id.control_fragment_container, fragment, tag).commit();
                    }
                } catch (Exception e) {
                    Logger.e("can not show " + tag + " fragment%s", e.getMessage());
                }
            }
        });
    }

    /**
     * The connection lifecycle callbacks are empty; only onMessage does work. The listener is
     * registered under the class's simple name in onResume and removed under the same key in
     * onPause.
     */
    private final SocketClient.ConnectionCallback clientListener = new SocketClient.ConnectionCallback() {
        @Override
        public void onConnect() {
        }

        @Override
        public void onDisconnect() {
        }

        @Override
        public void onReset() {
        }

        @Override
        public void onReconnectGiveUp() {
        }

        // Every incoming message is offered to each handler in turn.
        @Override
        public boolean onMessage(String message) {
            handleControllerMessage(message);
            handleHostRequest(message);
            handleDisconnect(message);
            showConnectionPrompt(message);
            requestCast(message);
            return false;
        }
    };

    /**
     * Delivered on the main thread. synchronize finishes the activity only when all three hold:
     * not host, sync off, and launched in mirror mode. For example, a mirror launch that is still
     * host stays. no_heartbeat sets keepAlive before backToSearch is called.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventMessage event) {
        switch (event.getName()) {
            case "synchronize":
                boolean isHost = AppConfig.getInstance().isHost();
                boolean isAutoConnect = ConnectionManager.getInstance().isSynchronize();
                if (!isHost && !isAutoConnect && isMirror) {
                    finish();
                }
                break;

            case "abandon_host":
                closeHost();
                break;

            case "no_heartbeat":
                Logger.d("Control, no heart beat");
                MyApplication.getInstance().keepAlive = true;
                MyApplication.getInstance().backToSearch();
                break;

            default:
                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger.d("onPause");
        // Mirrors onResume, so socket messages and bus events are handled only while the activity
        // is in the foreground.
        SocketClient.getInstance().removeCallback(ControlActivity.class.getSimpleName());
        eventBus.unregister(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.d("onResume");
        SocketClient.getInstance().addCallback(ControlActivity.class.getSimpleName(), clientListener);
        // The bus is assigned here rather than in onCreate. onPause relies on this, and onResume
        // always runs before onPause.
        eventBus = EventBus.getDefault();
        eventBus.register(this);
    }

    // When the "host not found" screen is showing, remove it and rebuild the host screen.
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentByTag("host_not_get");
        if (fragment != null && fragment.isAdded()) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.remove(fragment);
            // commitAllowingStateLoss does not throw if state has already been saved.
            // refreshHostState then posts a replacement, which is the host control fragment if
            // host state has since been gained.
            transaction.commitAllowingStateLoss();
            refreshHostState();
        }
    }
}
