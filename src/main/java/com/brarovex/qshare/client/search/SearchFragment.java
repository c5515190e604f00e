/*
 * Drives the client's host-search screen. A UDP discovery listener fills a host list, and tapping
 * a host or entering a nine-character pairing code opens a socket connection. That connection's
 * callbacks route each incoming message through password, approval, version and reconnect
 * handlers. Discovery starts in showLoadingState and stops on connect or pause, while the tutorial
 * overlay shows sample hosts until it is first touched. Connection state lives in the
 * isManualConnect and isReconnecting flags plus app-wide singletons, and onResume registers for
 * bus events and may resume an automatic reconnect while onPause unregisters.
 */
package com.brarovex.qshare.client.search;

import org.greenrobot.eventbus.Subscribe;

import app.cast.DeviceNameDialog;
import app.cast.DividerDecoration;
import app.cast.ConnectionManager;
import app.cast.CastMessages;
import app.cast.AppConfig;
import app.cast.EventMessage;
import app.cast.PasswordDialog;
import app.cast.SocketClient;
import app.cast.ToolbarController;
import app.cast.UpdateChecker;

import state.RequestCodeHolder;

import org.greenrobot.eventbus.EventBus;

import app.model.ItemListAdapter;
import app.model.NetworkItem;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import onboarding.TermsUtils;

import com.brarovex.qshare.MyApplication;
import com.brarovex.qshare.R;
import com.brarovex.qshare.bean.ota.GetUpdateList;
import com.brarovex.qshare.client.home.CaptureScreenService;
import com.brarovex.qshare.client.home.HomeActivity;
import com.brarovex.qshare.client.home.LocalRecordingService;
import com.brarovex.qshare.client.network.IpAddressFragment;
import com.brarovex.qshare.client.terms.TermsActivity;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;

import app.common.DialogHelper;
import app.common.UdpBroadcaster;
import app.common.PrefsStore;
import app.common.ShareUtils;

import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

import logging.Logger;

/**
 * Serves as click listener for most views, and as text watcher (upper-casing input) and focus
 * listener (suggestions) for the pairing-code field.
 */
public class SearchFragment extends Fragment implements View.OnClickListener, TextWatcher, View.OnFocusChangeListener {

    private Activity activity;
    private InputMethodManager inputMethodManager;

    private View rootContainer;
    private UdpBroadcaster discoveryManager;

    private EditText pairingCodeInput, searchInput;
    private ItemListAdapter hostAdapter;
    private ImageView backButton, clearIcon, showClearIcon, refreshButton, logoView;
    private TextView statusText, titleText, descriptionText, headerText;
    private ProgressBar connectProgress, updateProgress;
    private RecyclerView hostList, suggestionList;
    private View dismissOverlay, clearContainer, settingsButton, settingsMenu, changeNameItem, networkDetectItem, eulaItem, serviceTermsItem, privacyItem, checkUpdateItem;
    private ConstraintLayout topContainer, footerLayout;

    private StringListAdapter suggestionAdapter;
    private EventBus eventBus;
    private ConnectivityManager connectivityManager;
    private ConnectivityManager.NetworkCallback networkCallback;


    /**
     * Together these count quick logo taps; seven taps, each within 500 ms of the one before, send
     * the logs (see onClick and isDoubleTap).
     */
    private int logoTapCount = 0;
    private long lastTapTime = 0;
    /**
     * Code of the host being connected to, either typed by the user or derived from a tapped
     * host's address; onConnect records it as a recent code.
     */
    private String pairingCode;


    private CountDownTimer countDownTimer;
    /**
     * isManualConnect keeps onReset from showing failure dialogs while the user's own countdown
     * dialog is up; isReconnecting sends onMessage down the reconnect-policy path and makes
     * onConnect send client info.
     */
    private boolean isManualConnect;
    private boolean isReconnecting;

    /**
     * discoveredHosts is a snapshot of the adapter's devices handed to the home screen; knownHosts
     * holds the favorites from preferences, passed to the adapter whenever a device is added.
     */
    private ArrayList<NetworkItem> discoveredHosts = new ArrayList<>();
    private ArrayList<NetworkItem> knownHosts = new ArrayList<>();


    private BackListener backListener;
    private PasswordDialog passwordDialog;

    private ToolbarController pageController;

    private boolean isEditFocused;

    /**
     * Discovery events arrive here; anything that touches views is posted with runOnUiThread, so
     * adapter and visibility changes happen on the main thread whatever thread reports them.
     */
    private final UdpBroadcaster.UdpListener discoveryListener = new UdpBroadcaster.UdpListener() {

        private void onStop() {
            Logger.d("UDP discovery stopped");
        }


        // Merges the device into the adapter against the saved hosts, and once the list holds at
        // least one entry, swaps the spinner and status text for the list.
        private void addDeviceOnUi(NetworkItem networkItem) {
            hostAdapter.addOrUpdate(networkItem, getSavedHosts(SearchFragment.this));
            if (hostAdapter.getItemCount() > 0) {
                getConnectProgress(SearchFragment.this).setVisibility(View.GONE);
                getHostList(SearchFragment.this).setVisibility(View.VISIBLE);
                getStatusText(SearchFragment.this).setVisibility(View.GONE);
            }
        }

        private void onStart() {
            Logger.d("UDP discovery started");
            // Each start resets the list, so a refresh or a network change begins from an empty
            // host list.
            getHostActivity(SearchFragment.this).runOnUiThread(() -> resetHostListOnUi());

        }

        private void resetHostListOnUi() {
            resetHostListFor(SearchFragment.this);
        }

        @Override
        public void onStopped() {
            onStop();
        }

        @Override
        public void onDeviceFound(NetworkItem device) {
            stopTimer(SearchFragment.this);
            getHostActivity(SearchFragment.this).runOnUiThread(() -> addDeviceOnUi(device));
        }

        @Override
        public void onStarted() {
            onStart();
        }

        @Override
        public void onSendFailed() {
            // noop
        }
    };


    /**
     * Socket events for a connection this fragment started; it is registered under the fragment's
     * simple class name each time a connection or reconnect begins.
     */
    private final SocketClient.ConnectionCallback connectionListener = new SocketClient.ConnectionCallback() {
        @Override
        public void onReset() {
            Logger.d("onConnectFailed");
            // Only automatic attempts get a dialog here: a QR-started connection shows the sleep
            // alert once and clears fromQr, and any other shows the connect-failed dialog. Manual
            // mode is cleared in every case.
            if (getHostActivity(SearchFragment.this) != null && !isManualConnectOf(SearchFragment.this) && SocketClient.getInstance().fromQr) {
                getHostActivity(SearchFragment.this).runOnUiThread(this::showTextPrompt);
                SocketClient.getInstance().fromQr = false;
            } else if (getHostActivity(SearchFragment.this) != null && !isManualConnectOf(SearchFragment.this)) {
                getHostActivity(SearchFragment.this).runOnUiThread(this::showHomeErrorPrompt);
            }
            setManualConnect(SearchFragment.this, false);
        }

        private void showTextPrompt() {
            DialogHelper.showTextDialog(getHostActivity(SearchFragment.this), SearchFragment.this.getString(R.string.transfer_initiator_sleep_alert), v -> DialogHelper.dismissDialog());
        }


        private void showHomeErrorPrompt() {
            DialogHelper.showConnectFailedDialog(getHostActivity(SearchFragment.this));
        }

        @Override
        public void onDisconnect() {
            Logger.d("onDisconnected");
            // While reconnecting the socket reset is skipped; otherwise it is reset. In both cases
            // showLoadingState then reloads the list and restarts discovery, and the host flag is
            // cleared.
            if (!isReconnectingOf(SearchFragment.this)) SocketClient.getInstance().resetConnectionAsync();
            getHostActivity(SearchFragment.this).runOnUiThread(this::showLoadingPrompt);
            AppConfig.getInstance().setIsHost(false);
        }

        private void showLoadingPrompt() {
            showLoadingFor(SearchFragment.this);
        }

        @Override
        public void onConnect() {
            Logger.d("onConnected");
            // Null or empty codes are not recorded; both connect paths set a code, because
            // connectToHost derives one from the address.
            if (getPairingCode(SearchFragment.this) != null && !getPairingCode(SearchFragment.this).isEmpty()) {
                Logger.d("use pairing code connect success: %s", getPairingCode(SearchFragment.this));
                ConnectionManager.getInstance().addRecent(getHostActivity(SearchFragment.this), getPairingCode(SearchFragment.this));
            }

            // While reconnecting, onMessage skips the password exchange that would otherwise send
            // client info, so client info is sent here instead.
            if (isReconnectingOf(SearchFragment.this)) {
                CastMessages.sendClientInfo();
            }
            DialogHelper.dismissDialog();
            AppConfig.getInstance().reset();

        }

        @Override
        public void onReconnectGiveUp() {
            Logger.d("onAutoReconnectFailed");
            // Clearing keepAlive stops resumeReconnect from starting another automatic attempt on
            // the next onResume.
            MyApplication.getInstance().keepAlive = false;
            DialogHelper.dismissDialog();
            if (getHostActivity(SearchFragment.this) != null) {
                getHostActivity(SearchFragment.this).runOnUiThread(this::showCountdownPrompt);
            }

        }

        private void showCountdownPrompt() {
            // Manual mode keeps onReset from stacking a failure dialog on top of the countdown
            // dialog.
            setManualConnect(SearchFragment.this, true);
            DialogHelper.showCountdownDialog(getHostActivity(SearchFragment.this), view -> onCountdownClick(view));
        }

        private void onCountdownClick(View view) {
            // OK retries with reconnect(false) and registers this listener again; any other button
            // restores the default request code and clears reconnect state. Both paths stop the
            // countdown and leave manual mode.
            if (view.getId() == R.id.action_ok) {
                DialogHelper.dismissDialog();
                SocketClient.getInstance().reconnect(false);
                SocketClient.getInstance().addCallback(SearchFragment.class.getSimpleName(), connectionListener);
                setReconnecting(SearchFragment.this, true);
            } else {
                DialogHelper.dismissDialog();
                RequestCodeHolder.getInstance().setRequestCode(RequestCodeHolder.getInstance().getDefaultRequestCode());
                AppConfig.getInstance().resetReconnect();
                setReconnecting(SearchFragment.this, false);

            }
            DialogHelper.cancelCountdown();
            setManualConnect(SearchFragment.this, false);
        }

        @Override
        public boolean onMessage(String message) {
            // Each message is offered to each parser below. The forbid, password-request and
            // password-result parsers see it only outside a reconnect, and the reconnect-policy
            // parser only during one. The method always returns false.
            Logger.d("mIsReconnecting : " + isReconnectingOf(SearchFragment.this));
            if (!isReconnectingOf(SearchFragment.this)) {
                handleConnectionForbidFor(SearchFragment.this, message);
                checkConnectPasswordFor(SearchFragment.this, message);
                verifyPasswordFor(SearchFragment.this, message);
            } else {
                requestReconnectPolicyFor(SearchFragment.this, message);
            }
            requestConnectAbortFor(SearchFragment.this, message);
            requestHostApprovalFor(SearchFragment.this, message);
            checkHostVersionFor(SearchFragment.this, message);
            handleConnectRefusedFor(SearchFragment.this, message);
            return false;
        }

    };

    /**
     * One instance serves every version check and holds a reference back to this fragment.
     */
    private final ShareUtils.VersionCallback versionCallback = new VersionCheckCallback(this);

    private void onCancelClick(View view) {
        resetConnection();
    }

    /**
     * Returns the activity cached in onAttach; it is null before attachment, so callbacks that may
     * run early check it.
     */
    static Activity getHostActivity(SearchFragment searchFragment) {
        return searchFragment.activity;
    }

    private void onDisconnectedUi() {
        // Clears the host role and redraws the toolbar's host icon to match.
        AppConfig.getInstance().setIsHost(false);
        pageController.updateHostIcon();
    }

    private void onConnectAbortUi() {
        activity.runOnUiThread(this::onDisconnectedUi);
    }

    private void onReconnectForbid(int code) {
        // Branches on the code from the reconnect-forbid message: 0 only sets the do-not-disturb
        // flag, -1 does nothing, 1 and 2 each show their own dialog, and every code other than 0
        // and -1 also clears reconnect state.
        if (code == 0) {
            AppConfig.getInstance().setReconnectDoNotDisturb(true);
        } else if (code == -1) {
            // 暫時沒用到
        } else {
            if (code == 1) {
                DialogHelper.showDoNotDisturbDialog(activity);
            } else if (code == 2) {
                DialogHelper.showReconnectDeniedDialog(activity);
            }

            AppConfig.getInstance().resetReconnect();
        }
        Logger.d("receiveReconnectForbid = %s", code);
    }


    private void clearHostAdapter() {
        hostAdapter.clearDevices();
    }

    private void showOfflineDialog() {
        DialogHelper.showOfflineDialog(activity);
    }

    private void showReconnectFailed() {
        DialogHelper.showErrorNotice(activity, view -> DialogHelper.dismissDialog());
    }

    private void onAutoConnectClick(View view) {
        // Cancelling the auto-reconnect dialog marks the attempt as manual and ends reconnect mode
        // before tearing down, so the resulting onReset shows no failure dialog.
        isManualConnect = true;
        isReconnecting = false;
        resetConnection();
    }

    private void showConnectingDialog() {
        // Runs 100 ms after startReconnect posts it, by which time the fragment may be detached or
        // its activity finishing. The checks skip the dialog in those cases, and any exception is
        // only logged.
        if (isAdded() && activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
            try {
                DialogHelper.showConnectingDialog(activity, view -> onAutoConnectClick(view));
            } catch (Exception e) {
                Logger.e("setAutoReconnect, showConnecting failed: %s", e);
            }
        }
    }

    /**
     * Builds the fragment with the toolbar controller and back listener that its toolbar and back
     * button use.
     */
    public static SearchFragment newInstance(ToolbarController pageController, BackListener backListener) {
        SearchFragment fragment = new SearchFragment();
        fragment.pageController = pageController;
        fragment.backListener = backListener;
        return fragment;
    }

    static String getPairingCode(SearchFragment searchFragment) {
        return searchFragment.pairingCode;
    }

    /**
     * ShareUtils.codeToIp turns the typed code into an address. Keep-alive is switched off and the
     * listener is registered before connectToHost, so connection events reach this fragment.
     * Cancel on the dialog runs resetConnection.
     */
    private void connectWithPairingCode(String code) {
        hideKeyboard();
        DialogHelper.showConnectingDialog(requireActivity(), view -> onDismissClick(view));
        this.pairingCode = code;
        String addr = ShareUtils.codeToIp(code);
        ConnectionManager.getInstance().setHostIp(addr);
        AppConfig.getInstance().setKeepAlive(false);
        SocketClient.getInstance().addCallback(SearchFragment.class.getSimpleName(), connectionListener);
        SocketClient.getInstance().connectToHost(addr, false);
    }

    /**
     * Row tap: the dialog's cancel runs resetConnection, the search filter is cleared, and the row
     * detail becomes the address. ipToCode derives its pairing code so onConnect can record it,
     * and discovery stops after the connection starts.
     */
    private void connectToHost(NetworkItem item) {
        Logger.d("click %s", item.getTitle());
        hideKeyboard();
        DialogHelper.showConnectingDialog(activity, view -> onCancelClick(view));
        clearContainer.setVisibility(View.GONE);
        hostAdapter.setFilter(null);
        AppConfig.getInstance().setKeepAlive(false);
        String addr = item.getDetail();
        ConnectionManager.getInstance().setHostIp(addr);
        pairingCode = ShareUtils.ipToCode(addr);
        SocketClient.getInstance().addCallback(SearchFragment.class.getSimpleName(), connectionListener);
        SocketClient.getInstance().connectToHost(addr, false);
        discoveryManager.stop();
    }

    private boolean onOverlayTouch(View view, MotionEvent event) {
        // The first touch on the tutorial overlay switches the tutorial off in preferences. It
        // then does what onCreateView does when the tutorial is already off: attaches the search
        // watcher, clears the sample hosts and starts discovery. Returning false leaves the touch
        // unconsumed.
        PrefsStore.setShowSearchTutorial(activity, false);
        dismissOverlay.setVisibility(View.GONE);
        addSearchWatcher();
        showSearchMode();
        showLoadingState();
        return false;
    }


    private void onDismissClick(View view) {
        resetConnection();
    }

    private void dismissPasswordDialog() {
        // Closes the password prompt and shows the offline dialog; posted by onPasswordDismissed
        // when an auth-mode message arrives.
        passwordDialog.dismiss();
        DialogHelper.showOfflineDialog(activity);
    }

    private void onPasswordDismissed() {
        if (activity != null)
            activity.runOnUiThread(this::dismissPasswordDialog);
    }

    /**
     * Triggered by a host-info message; VersionCheckCallback handles the version comparison result.
     */
    private void startVersionCheck() {
        ShareUtils.compareVersion(versionCallback);
    }

    /**
     * Returns knownHosts as a raw list; the discovery listener passes it to addOrUpdate.
     */
    static ArrayList getSavedHosts(SearchFragment searchFragment) {
        return searchFragment.knownHosts;
    }

    private void showDisconnectDialog() {
        DialogHelper.showConnectingDialog(activity, this::onExitClick);
    }

    private void onExitClick(View view) {
        resetConnection();
    }


    /**
     * Public entry for connecting to a given address. The connecting dialog is posted only while
     * attached, but the connection starts either way.
     */
    public void connectToHostAddress(String address, boolean reconnect) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(this::showDisconnectDialog);
        }
        connectToAddress(address, reconnect);

    }


    private void connectToAddress(String address, boolean reconnect) {
        ConnectionManager.getInstance().setHostIp(address);
        SocketClient.getInstance().addCallback(SearchFragment.class.getSimpleName(), connectionListener);
        SocketClient.getInstance().connectToHost(address, reconnect);
        // discoveryManager is created in onCreateView, so this check covers calls made before the
        // view exists.
        if (discoveryManager != null) {
            discoveryManager.stop();
        }
    }

    private boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
        // Accepts both the IME Done action and a hardware Enter. Only key-up counts, so one Enter
        // press submits once.
        if (isEnterKey(i, keyEvent)) {
            submitPairingCode();
            return true;
        }
        return false;
    }

    private void handleConnectionForbid(String str) {
        CastMessages.receiveConnectionForbid(activity, str);
    }

    private void checkConnectPassword(String str) {
        // Depending on the message, client info is sent at once or a password dialog is shown on
        // the UI thread. The dialog is kept in passwordDialog so later messages and bus events can
        // clear or dismiss it.
        CastMessages.receiveConnectPasswordAction(str, new CastMessages.ConnectPasswordActionListener() {
            private void showPasswordDialog() {
                passwordDialog = new PasswordDialog(getHostActivity(SearchFragment.this));
                passwordDialog.show();
            }

            @Override
            public void onAuthenticationNotRequired() {
                Logger.d("do not need connect password, send client info");
                CastMessages.sendClientInfo();
            }

            @Override
            public void onAuthenticationRequired() {
                Logger.d("need connect password, show dialog");
                getHostActivity(SearchFragment.this).runOnUiThread(this::showPasswordDialog);
            }
        });
    }

    static boolean isManualConnectOf(SearchFragment searchFragment) {
        return searchFragment.isManualConnect;
    }

    static boolean isReconnectingOf(SearchFragment searchFragment) {
        return searchFragment.isReconnecting;
    }

    private void verifyPassword(String str) {
        // A wrong password clears the dialog's inputs for another try. Success closes the dialog
        // and sends client info 100 ms later on the main thread.
        CastMessages.receiveConnectPasswordResult(str, new CastMessages.ConnectPasswordResultListener() {
            private void clearPasswordInputs() {
                passwordDialog.clearInputs();
            }

            @Override
            public void onFailed() {
                getHostActivity(SearchFragment.this).runOnUiThread(this::clearPasswordInputs);
            }

            @Override
            public void onSuccess() {
                passwordDialog.dismiss();
                new Handler(Looper.getMainLooper()).postDelayed(() -> CastMessages.sendClientInfo(), 100);
            }
        });
    }

    private void requestHostApproval(String str) {
        // Host decisions: cancel and deny just close the dialog, abandon also refreshes the host
        // icon, forbid does nothing, and approve refreshes the icon on the UI thread.
        CastMessages.receiveHostAction(str, new CastMessages.HostActionListener() {
            @Override
            public void onCancel() {
                Logger.d("host cancel");
                DialogHelper.dismissDialog();
            }

            private void onApproveUi() {
                getUiHelper(SearchFragment.this).updateHostIcon();
                // Only after an approved reconnect: toast the host name, drop this fragment's
                // socket callback, snapshot the discovered hosts and open HomeActivity with them,
                // close the dialog, then leave reconnect mode.
                if (isReconnectingOf(SearchFragment.this)) {
                    MyApplication.showToast(getHostActivity(SearchFragment.this).getString(R.string.update_text_format, ConnectionManager.getInstance().getHostInfo().getIfpName()));
                    SocketClient.getInstance().removeCallback(SearchFragment.class.getSimpleName());
                    snapshotHostsFor(SearchFragment.this);
                    openHostListFor(SearchFragment.this);
                    getHostActivity(SearchFragment.this).runOnUiThread(DialogHelper::dismissDialog);
                    setReconnecting(SearchFragment.this, false);
                }
            }

            @Override
            public void onApprove() {
                Logger.d("host approve");
                getHostActivity(SearchFragment.this).runOnUiThread(this::onApproveUi);
            }

            @Override
            public void onDeny() {
                Logger.d("host deny");
                DialogHelper.dismissDialog();
            }

            @Override
            public void onForbid(String reason) {
            }

            @Override
            public void onAbandon() {
                Logger.d("host abandon");
                DialogHelper.dismissDialog();
                getHostActivity(SearchFragment.this).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getUiHelper(SearchFragment.this).updateHostIcon();
                    }
                });
            }
        });
    }

    static ToolbarController getUiHelper(SearchFragment searchFragment) {
        return searchFragment.pageController;
    }

    private void handleConnectRefused(String str) {
        // The auth-mode parser calls back onPasswordDismissed, which closes the password dialog
        // and shows the offline dialog.
        CastMessages.receiveAuthMode(str, this::onPasswordDismissed);
    }

    private void checkHostVersion(String str) {
        CastMessages.receiveHostInfo(str, this::startVersionCheck);
    }

    private void requestConnectAbort(String str) {
        // showTransferRequest gets the activity for its UI; its callback clears the host role and
        // toolbar icon on the UI thread.
        CastMessages.showTransferRequest(activity, str, this::onConnectAbortUi);
    }

    private void requestReconnectPolicy(String str) {
        CastMessages.receiveReconnectForbid(str, this::onReconnectForbid);
    }

    /**
     * Static forwarders that take the fragment as an argument; the anonymous listeners in this
     * class call these rather than the private members.
     */
    static void handleConnectionForbidFor(SearchFragment searchFragment, String str) {
        searchFragment.handleConnectionForbid(str);
    }

    static void checkConnectPasswordFor(SearchFragment searchFragment, String str) {
        searchFragment.checkConnectPassword(str);
    }

    static void requestReconnectPolicyFor(SearchFragment searchFragment, String str) {
        searchFragment.requestReconnectPolicy(str);
    }

    static void requestHostApprovalFor(SearchFragment searchFragment, String str) {
        searchFragment.requestHostApproval(str);
    }

    static void handleConnectRefusedFor(SearchFragment searchFragment, String str) {
        searchFragment.handleConnectRefused(str);
    }

    static void checkHostVersionFor(SearchFragment searchFragment, String str) {
        searchFragment.checkHostVersion(str);
    }

    static void requestConnectAbortFor(SearchFragment searchFragment, String str) {
        searchFragment.requestConnectAbort(str);
    }

    static void stopTimer(SearchFragment searchFragment) {
        searchFragment.cancelTimer();
    }

    static void setManualConnect(SearchFragment searchFragment, boolean value) {
        searchFragment.isManualConnect = value;
    }

    static void hideKeyboardFor(SearchFragment searchFragment) {
        searchFragment.hideKeyboard();
    }

    static void setReconnecting(SearchFragment searchFragment, boolean value) {
        searchFragment.isReconnecting = value;
    }

    static void verifyPasswordFor(SearchFragment searchFragment, String str) {
        searchFragment.verifyPassword(str);
    }

    static void resetHostListFor(SearchFragment searchFragment) {
        searchFragment.resetHostListUi();
    }

    static void showLoadingFor(SearchFragment searchFragment) {
        searchFragment.showLoadingState();
    }

    static void snapshotHostsFor(SearchFragment searchFragment) {
        searchFragment.snapshotHosts();
    }

    static void setConnectUiFor(SearchFragment searchFragment, boolean enabled, int visibility) {
        searchFragment.setConnectUi(enabled, visibility);
    }

    /**
     * Puts the screen into scanning state: spinner shown, list and status hidden, list reset, then
     * discovery started. addDeviceOnUi reveals the list when the first host arrives.
     */
    private void showLoadingState() {
        connectProgress.setVisibility(View.VISIBLE);
        hostList.setVisibility(View.GONE);
        statusText.setVisibility(View.GONE);
        resetHostListUi();
        discoveryManager.start();
    }

    /**
     * Only the first matching case runs, and each clears its own flag. Downloading leads to the
     * disconnected dialog. A disconnect by the host resets the connection and shows the no-heartbeat dialog.
     * keepAlive starts an automatic reconnect.
     */
    private void resumeReconnect() {
        if (AppConfig.getInstance().isDownloading()) {
            AppConfig.getInstance().setDownloading(false);
            // Handler() binds to the current thread's looper, which is the main one in onResume,
            // so each notice appears 100 ms after resume rather than inside it.
            new Handler().postDelayed(this::showOfflineDialog, 100);
        } else if (ConnectionManager.getInstance().isDisconnectedByHost()) {
            ConnectionManager.getInstance().setDisconnectedByHost(false);
            SocketClient.getInstance().resetConnectionAsync();
            new Handler().postDelayed(this::showReconnectFailed, 100);
        } else if (MyApplication.getInstance().keepAlive) {
            MyApplication.getInstance().keepAlive = false;
            startReconnect();
        }
    }

    private void startReconnect() {
        // reconnect(true) starts the automatic attempt. Registering the listener and setting
        // isReconnecting make its onConnect and messages take the reconnect path, and the
        // cancellable connecting dialog is posted 100 ms later.
        SocketClient.getInstance().reconnect(true);
        SocketClient.getInstance().addCallback(SearchFragment.class.getSimpleName(), connectionListener);
        isReconnecting = true;
        new Handler(Looper.getMainLooper()).postDelayed(this::showConnectingDialog, 100);
    }

    private void registerNetworkCallback() {
        // Registered in onCreateView and unregistered in onDestroy, so the callback lasts for the
        // fragment's lifetime, not just while it is resumed.
        connectivityManager = (ConnectivityManager) requireActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                super.onAvailable(network);
                // onAvailable is called off the main thread, so the restart is posted to the UI
                // thread. Like onResume, it is skipped while the tutorial is still showing.
                Activity activity = getActivity();
                if (activity != null) {
                    Logger.e("Switching network");
                    if (!PrefsStore.getShowSearchTutorial(getHostActivity(SearchFragment.this), true)) {
                        activity.runOnUiThread(this::resetHostList);
                    }
                }
            }

            private void resetHostList() {
                showLoadingFor(SearchFragment.this);
            }
        };
        NetworkRequest.Builder builder = new NetworkRequest.Builder();
        builder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        connectivityManager.registerNetworkCallback(builder.build(), networkCallback);
    }

    /**
     * Shared teardown for every cancel button: async reset, stop auto-reconnect, dismiss the dialog, clear
     * reconnect state.
     */
    private void resetConnection() {
        SocketClient.getInstance().resetConnectionAsync();
        SocketClient.getInstance().cancelAutoReconnect();
        DialogHelper.dismissDialog();
        AppConfig.getInstance().resetReconnect();
    }

    private void resetTapCounter() {
        // Zeroing lastTapTime makes the next logo tap count as the first of a new sequence.
        lastTapTime = 0;
        logoTapCount = 0;
    }

    private void showSearchMode() {

        // Leaves the tutorial look: search-mode colors, the header text hidden, and the sample
        // hosts added by showHostsFound cleared from both the adapter and knownHosts.
        rootContainer.setBackgroundColor(getResources().getColor(R.color.semicolon_E2F3F6));
        titleText.setTextColor(getResources().getColor(R.color.semicolon_0288C6));
        headerText.setVisibility(View.GONE);
        descriptionText.setVisibility(View.GONE);
        pageController.showSummaryLayout(activity);

        hostAdapter.clear();
        knownHosts.clear();
    }

    /**
     * Called from discovery start. load runs at once, while clearDevices is posted to the UI
     * thread. Does nothing when detached.
     */
    private void resetHostListUi() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        if (hostAdapter != null) {
            hostAdapter.load();
        }
        activity.runOnUiThread(this::clearHostAdapter);
    }

    private void snapshotHosts() {
        // Copies the adapter's devices while holding that list's lock, so the copy is not taken in
        // the middle of a change by code that locks the same list; openHostList then sends it on.
        synchronized (hostAdapter.devices) {
            discoveredHosts = new ArrayList<>();
            discoveredHosts.addAll(hostAdapter.devices);
        }
    }

    private void refreshSettings() {
        // Shows only the title in the toolbar, routes the right icon's clicks to onClick (where it
        // acts as back) and disables the badge action.
        pageController.showTitleOnly(this.getString(R.string.settings_text));
        pageController.setRightIconAction(true, this);
        pageController.setBadgeAction(false, null);
    }

    private void setConnectUi(boolean enabled, int visibility) {
        // Toggles the check-update item and its spinner together: (false, VISIBLE) while a check
        // runs, and (true, GONE) when a result arrives.
        checkUpdateItem.setEnabled(enabled);
        updateProgress.setVisibility(visibility);
    }

    private void showHostsFound() {

        // Tutorial look shown behind the overlay: other colors, header and guidance text, a
        // toolbar subtitle with guide text, and sample host rows.
        rootContainer.setBackgroundColor(getResources().getColor(R.color.semicolon_80D9E5));
        topContainer.setBackgroundColor(getResources().getColor(R.color.semicolon_E2F3F6));
        titleText.setTextColor(getResources().getColor(R.color.semicolon_055A6A));
        footerLayout.setBackgroundColor(getResources().getColor(R.color.semicolon_E2F3F6));
        headerText.setVisibility(View.VISIBLE);
        descriptionText.setVisibility(View.VISIBLE);
        headerText.setText(getResources().getString(R.string.no_connected_device_ready));
        descriptionText.setText(getResources().getString(R.string.follow_guidance_message));
        pageController.showSubtitleState(activity, getResources().getString(R.string.switch_to_this_device),
                getResources().getString(R.string.guide_text));

        // Sample hosts shown behind the tutorial overlay
        if (hostAdapter != null) {
            hostAdapter.clearDevices();
            if (knownHosts == null) {
                knownHosts = new ArrayList<>();
            }

            // The first sample is also added to knownHosts and set as the adapter's items. Both
            // samples then pass through addOrUpdate with knownHosts, as real discoveries do.
            knownHosts.add(new NetworkItem("InstaShare_123467890123456789011", "192.168.50.169", "123", "InstaShare_123467890123456789011(Z1234567K)"));
            hostAdapter.setItems(knownHosts);
            hostAdapter.addOrUpdate(new NetworkItem("InstaShare_123467890123456789011", "192.168.50.169", "123", "InstaShare_123467890123456789011(Z1234567K)"), knownHosts);
            hostAdapter.addOrUpdate(new NetworkItem("InstaShare_123467890123456789012", "192.168.50.103", "456", "InstaShare_123467890123456789012(J1234567K)"), knownHosts);
        }
    }


    static void openHostListFor(SearchFragment searchFragment) {
        searchFragment.openHostList();
    }

    private void openHostList() {
        // Starts from a copy of the activity's intent so its extras carry over. It adds the
        // snapshot under "hostList", empties the snapshot and opens HomeActivity for a result.
        Intent intent = requireActivity().getIntent();
        Intent intent2 = intent != null ? new Intent(intent) : new Intent();
        if (discoveredHosts != null) {
            intent2.putParcelableArrayListExtra("hostList", new ArrayList<>(discoveredHosts));
            discoveredHosts.clear();
        }
        intent2.setClass(activity, HomeActivity.class);
        activity.startActivityForResult(intent2, 1005);
    }

    private void addSearchWatcher() {
        // Filters the host list as the search text changes; an empty query removes the filter. It
        // is attached once, either in onCreateView or on the first overlay touch.
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String query = s.toString();
                if (query.isEmpty()) {
                    hostAdapter.setFilter(null);
                } else {
                    hostAdapter.setFilter(query);
                }
            }
        });
    }

    private void openTermsPage(String type) {
        // Uses the same intent-copy pattern as openHostList. The type string is passed as the
        // "type" extra, e.g. EULA from the menu or PRIVACY_POLICY_SEND_LOG from sendLog.
        Intent intent = requireActivity().getIntent();
        Intent intent2 = intent != null ? new Intent(intent) : new Intent();
        intent2.putExtra("type", type);
        intent2.setClass(activity, TermsActivity.class);
        activity.startActivityForResult(intent2, 1006);
    }

    private void cancelTimer() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    private void submitPairingCode() {
        // Needs exactly nine characters that also match letter, seven digits, letter. E.g.
        // A1234567B connects, while A12345678 has nine characters but fails the pattern, so it is
        // only logged.
        String pairingCode = pairingCodeInput.getText().toString();
        boolean lengthCheck = pairingCode.length() == 9;
        boolean formatCheck = isPairingCodeValid();
        if (lengthCheck && formatCheck) {
            connectWithPairingCode(pairingCode);
        } else {
            Logger.warn("validation conditions not met, return");
        }
    }

    private void sendLog() {
        // Logs from the app's files directory are uploaded only after privacy acceptance;
        // otherwise the privacy page opens with the send-log type.
        if (TermsUtils.isPrivacyAccepted(activity)) {
            ShareUtils.uploadLogs(activity.getFilesDir().getAbsolutePath(), activity);
        } else {
            openTermsPage("PRIVACY_POLICY_SEND_LOG");
        }
    }

    private void showPairingHistory() {
        // 自動填入上次配對碼
        String lastPairingCode = ConnectionManager.getInstance().getTopRecent();
        // With no recent code the field shows a hint. Otherwise the latest code is filled in, and
        // that setText also runs afterTextChanged.
        if (lastPairingCode == null) {
            Logger.d("pairing code history is empty");
            pairingCodeInput.setHint(getString(R.string.pairing_code_hint));
        } else {
            Logger.d("show pairing code last time");
            pairingCodeInput.setText(lastPairingCode);
        }
    }

    private void hideKeyboard() {
        // With no focused view, a new unattached View stands in so that getWindowToken can be
        // called without a null check.
        View currentFocus = requireActivity().getCurrentFocus();
        if (currentFocus == null) currentFocus = new View(getActivity());
        if (inputMethodManager != null)
            inputMethodManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
    }


    private boolean isEnterKey(int actionId, KeyEvent event) {
        return actionId == EditorInfo.IME_ACTION_DONE ||
                (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER &&
                        event.getAction() == KeyEvent.ACTION_UP);
    }

    private boolean isDoubleTap(long now) {
        // A tap counts if it is the first one (lastTapTime 0) or comes under 500 ms after the last
        // counted tap; a slower tap returns false and zeroes lastTapTime. E.g. taps at t, t+300
        // and t+700 all count, but one at t+1300 does not.
        boolean isDoubleTap = lastTapTime == 0 || now - lastTapTime < 500;
        lastTapTime = isDoubleTap ? now : 0;
        return isDoubleTap;
    }

    private boolean isPairingCodeValid() {
        String code = pairingCodeInput.getText().toString();
        // matches() tests the whole string, so this pattern by itself already fixes the length at
        // nine.
        String regex = "[A-Z][0-9]{7}[A-Z]";
        return code.matches(regex);
    }

    private boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) requireContext().getSystemService(Context.ACTIVITY_SERVICE);
        // Looks for a running service whose class name equals serviceClass's name. On newer
        // Android, getRunningServices is deprecated and returns only the caller's own services,
        // which covers the app's services checked here.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    @Override // androidx.fragment.app.Fragment
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            // Caches the host activity for getHostActivity and for the many callbacks that need
            // it.
            this.activity = (Activity) context;
        }
    }

    @Override
    @SuppressLint("NonConstantResourceId")
    public void onClick(View view) {
        switch (view.getId()) {
            // The toolbar's right icon is its QR icon (refreshSettings hands it here).
            case R.id.rt_toobar_icon:
            case R.id.back_btn:
                if (backListener != null) {
                    backListener.onBack();
                }
                return;

            // hidden log event
            case R.id.iv_logo:
                // Seven counted taps send the logs and restart the count; a slow tap resets the
                // count to zero.
                if (isDoubleTap(System.currentTimeMillis())) {
                    logoTapCount++;
                    if (logoTapCount >= 7) {
                        sendLog();
                        resetTapCounter();
                    }
                    return;
                }
                resetTapCounter();
                return;
            case R.id.search_btn:
                Logger.d("click refresh btn");
                showLoadingState();
                return;
            case R.id.clear_btn:
                clearContainer.setVisibility(View.GONE);
                searchInput.setText(null);
                return;
            case R.id.show_clear_btn:
                clearContainer.setVisibility(View.VISIBLE);
                return;
            case R.id.settings_btn:
                if (settingsMenu.getVisibility() == View.VISIBLE) {
                    settingsMenu.setVisibility(View.GONE);
                    Logger.d("close setting list");
                    return;
                }
                // falls through: a closed menu opens
            case R.id.change_name_item:
                Logger.d("click change name");
                boolean visible = settingsMenu.getVisibility() == View.VISIBLE;
                settingsMenu.setVisibility(visible ? View.GONE : View.VISIBLE);
                hideKeyboard();
                pairingCodeInput.clearFocus();
                return;
            case R.id.change_name_item_tv:
                Logger.d("click change name");
                new DeviceNameDialog(activity).show();
                settingsMenu.setVisibility(View.GONE);
                return;
            case R.id.eula_item_tv:
                openTermsPage("EULA");
                return;
            case R.id.network_detect_item_tv:
                Logger.d("click network detect");
                // Shows the network-detection page in container_sub, adds it to the back stack so
                // Back returns here, and closes the menu.
                IpAddressFragment ipAddressFragment = IpAddressFragment.newInstance(pageController);
                FragmentTransaction transaction = getParentFragmentManager().beginTransaction();
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                transaction.replace(R.id.container_sub, ipAddressFragment);
                transaction.addToBackStack(null);
                transaction.commit();
                settingsMenu.setVisibility(View.GONE);
                return;
            case R.id.service_terms_item_tv:
                openTermsPage("SERVICE_TERMS");
                return;
            case R.id.privacy_policy_item_tv:
                openTermsPage("PRIVACY_POLICY");
                return;
            case R.id.check_update_item_tv:
                // The item stays disabled with its spinner shown until a callback below resets it.
                // okhttp runs these callbacks off the main thread, so UI work is posted to the
                // activity.
                setConnectUi(false, View.VISIBLE);
                UpdateChecker.getInstance().checkForUpdateManually(activity, new okhttp3.Callback() {
                    private void showWarningAndReset() {
                        UpdateChecker.getInstance().showWarningDialog();
                        setConnectUiFor(SearchFragment.this, true, View.GONE);
                    }

                    private void resetConnectUi() {
                        setConnectUiFor(SearchFragment.this, true, View.GONE);
                    }

                    @Override
                    public void onFailure(okhttp3.Call call, IOException e) {
                        Logger.exception(e);
                        // Unknown host, refused connection and timeout count as network errors and
                        // get the error dialog; any other I/O failure gets the warning dialog.
                        if (e instanceof UnknownHostException || e instanceof ConnectException || e instanceof SocketTimeoutException) {
                            getHostActivity(SearchFragment.this).runOnUiThread(() -> UpdateChecker.getInstance().showErrorDialog());

                        } else {
                            getHostActivity(SearchFragment.this).runOnUiThread(() -> UpdateChecker.getInstance().showWarningDialog());
                        }
                        getHostActivity(SearchFragment.this).runOnUiThread(this::resetConnectUi);
                    }

                    @Override
                    public void onResponse(okhttp3.Call call, okhttp3.Response response) {
                        Logger.d("response code: %s", response.code());
                        // Only a 200 response with a body is parsed; any other response shows the
                        // warning and re-enables the item.
                        if (response.code() == 200 && response.body() != null) {
                            try {
                                String jsonStr = response.body().string();
                                JSONObject res = new JSONObject(jsonStr);
                                String countryCode = res.getString("countryCode");
                                Logger.d("countryCode = " + countryCode);
                                // Authorized becomes true for the CN, HK or MO country codes and
                                // false for any other. If parsing throws, it keeps its previous
                                // value.
                                AppConfig.getInstance().setAuthorized(countryCode.equals("CN") || countryCode.equals("HK") || countryCode.equals("MO"));
                            } catch (Exception e) {
                                Logger.e("io exception error: %s", e.getMessage());

                            }

                            try {
                                // The authorized flag picks the update URL format. The same flag
                                // makes MarketRedirectListener use UpdateChecker instead of a
                                // market link.
                                UpdateChecker.getInstance().requestUpdateInfo(AppConfig.getInstance().isAuthorized() ? UpdateChecker.cnUrlFormat : UpdateChecker.globalUrlFormat, new UpdateChecker.UpdateCallback() {

                                    private void showNewVersionOnUi(String str) {
                                        UpdateChecker.getInstance().showNewVersionDialog(str);
                                        setConnectUiFor(SearchFragment.this, true, View.GONE);
                                    }

                                    @Override
                                    public void onVersionReceived(GetUpdateList item) {
                                        String remoteVersion = item.getVersionName();
                                        Logger.d("VersionName: " + remoteVersion);
                                        getHostActivity(SearchFragment.this).runOnUiThread(() -> showNewVersionOnUi(remoteVersion));

                                    }

                                    private void showErrorOnUi() {
                                        UpdateChecker.getInstance().showErrorDialog();
                                        setConnectUiFor(SearchFragment.this, true, View.GONE);
                                    }

                                    @Override
                                    public void onNetworkError() {
                                        getHostActivity(SearchFragment.this).runOnUiThread(this::showErrorOnUi);
                                    }

                                    private void showInfoOnUi() {
                                        UpdateChecker.getInstance().showInfoDialog();
                                        setConnectUiFor(SearchFragment.this, true, View.GONE);
                                    }

                                    @Override
                                    public void onNoNewVersion() {
                                        getHostActivity(SearchFragment.this).runOnUiThread(this::showInfoOnUi);
                                    }

                                    @Override
                                    public void onFailure() {
                                        getHostActivity(SearchFragment.this).runOnUiThread(this::showWarningOnUi);

                                    }

                                    private void showWarningOnUi() {
                                        UpdateChecker.getInstance().showWarningDialog();
                                        setConnectUiFor(SearchFragment.this, true, View.GONE);
                                    }
                                });
                            } catch (Exception e) {
                                Logger.e("io exception error: %s", e.getMessage());

                            }
                        } else {
                            getHostActivity(SearchFragment.this).runOnUiThread(this::showWarningAndReset);
                        }
                    }
                });
                return;
            default:
                return;
        }
    }

    /**
     * Binds views, wires listeners, sets up both lists, chooses tutorial or search mode and
     * creates the discovery manager. Discovery itself starts later, in onResume or on the first
     * overlay touch.
     */
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View inflate = layoutInflater.inflate(R.layout.fragment_search, viewGroup, false);
        this.inputMethodManager = (InputMethodManager) requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        this.rootContainer = inflate.findViewById(R.id.main_container);
        this.dismissOverlay = inflate.findViewById(R.id.mask_layer);
        this.pairingCodeInput = inflate.findViewById(R.id.pairing_code_et);
        this.backButton = inflate.findViewById(R.id.back_btn);
        this.statusText = inflate.findViewById(R.id.scanning_tv);
        this.connectProgress = inflate.findViewById(R.id.pb_connect);
        this.updateProgress = inflate.findViewById(R.id.progress_bar);
        this.hostList = inflate.findViewById(R.id.host_lv);
        inflate.findViewById(R.id.search_layout);
        this.changeNameItem = inflate.findViewById(R.id.change_name_item_tv);
        this.networkDetectItem = inflate.findViewById(R.id.network_detect_item_tv);
        this.eulaItem = inflate.findViewById(R.id.eula_item_tv);
        this.serviceTermsItem = inflate.findViewById(R.id.service_terms_item_tv);
        this.privacyItem = inflate.findViewById(R.id.privacy_policy_item_tv);
        this.checkUpdateItem = inflate.findViewById(R.id.check_update_item_tv);
        this.settingsButton = inflate.findViewById(R.id.settings_btn);
        this.settingsMenu = inflate.findViewById(R.id.setting_menu_layout);
        this.clearContainer = inflate.findViewById(R.id.clear_btn_container);
        this.searchInput = inflate.findViewById(R.id.search_et);
        this.clearIcon = inflate.findViewById(R.id.clear_btn);
        this.showClearIcon = inflate.findViewById(R.id.show_clear_btn);
        this.topContainer = inflate.findViewById(R.id.header_container);
        this.headerText = inflate.findViewById(R.id.no_connected_device_ready_tv);
        this.descriptionText = inflate.findViewById(R.id.scanning_message_tv);
        this.titleText = inflate.findViewById(R.id.show_pair_device_tv);
        this.footerLayout = inflate.findViewById(R.id.footer_layout);
        this.showClearIcon.setOnClickListener(this);
        this.clearIcon.setOnClickListener(this);
        this.pairingCodeInput.setOnFocusChangeListener(this);
        this.backButton.setOnClickListener(this);
        this.pairingCodeInput.addTextChangedListener(this);
        this.pairingCodeInput.setOnEditorActionListener((textView, i, keyEvent) -> onEditorAction(textView, i, keyEvent));
        this.changeNameItem.setOnClickListener(this);
        this.networkDetectItem.setOnClickListener(this);
        this.eulaItem.setOnClickListener(this);
        this.serviceTermsItem.setOnClickListener(this);
        this.privacyItem.setOnClickListener(this);
        this.checkUpdateItem.setOnClickListener(this);
        this.settingsButton.setOnClickListener(this);
        // These favorites are loaded again in onResume; in tutorial mode showHostsFound appends a
        // sample entry to this list.
        this.knownHosts = PrefsStore.getFavoriteHosts(this.activity);
        ((TextView) inflate.findViewById(R.id.tv_app_version_name)).setText("v1.9.6.0");
        RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Dragging either list hides the soft keyboard; the same listener is added to both
                // the host list and the suggestion list.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    hideKeyboardFor(SearchFragment.this);
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        };
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this.activity, LinearLayoutManager.VERTICAL, false);
        this.hostList.setLayoutManager(linearLayoutManager);
        this.hostList.addItemDecoration(new DividerDecoration(this.activity, R.drawable.divider));
        this.hostList.addOnScrollListener(scrollListener);
        ItemListAdapter hostAdapter = new ItemListAdapter(this.activity, this::connectToHost, true);
        this.hostAdapter = hostAdapter;
        this.hostList.setAdapter(hostAdapter);
        // With the tutorial off, the overlay is hidden and search filtering is enabled now. With
        // it on, sample hosts are shown and the first overlay touch switches modes.
        if (!PrefsStore.getShowSearchTutorial(this.activity, true)) {
            this.dismissOverlay.setVisibility(View.GONE);
            addSearchWatcher();
        } else {
            showHostsFound();
            this.dismissOverlay.setOnTouchListener((v, e) -> onOverlayTouch(v, e));
        }
        // Built once per view; showLoadingState starts it, and onPause or a connection stops it.
        this.discoveryManager = new UdpBroadcaster(requireContext(), this.discoveryListener);
        this.suggestionList = inflate.findViewById(R.id.suggestion_list);
        StringListAdapter.OnStringSelectedListener onStringSelectedListener = new StringListAdapter.OnStringSelectedListener() {

            @Override
            public void onStringSelected(String item) {
                getPairingInput(SearchFragment.this).setText(item);
                getPairingInput(SearchFragment.this).clearFocus();
            }
        };
        // Recent pairing codes are loaded before the suggestion adapter is built from them;
        // onFocusChange refreshes the adapter whenever the field gains focus.
        ConnectionManager.getInstance().loadRecent(this.activity);
        ArrayList<String> recentNames = ConnectionManager.getInstance().getRecentNames();
        this.suggestionAdapter = new StringListAdapter(onStringSelectedListener, recentNames);
        DividerItemDecoration divider = new DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL);
        GestureDetector.SimpleOnGestureListener onGestureListener = new GestureDetector.SimpleOnGestureListener() {
            @Override // android.view.GestureDetector.SimpleOnGestureListener, android.view.GestureDetector.OnGestureListener
            public boolean onDown(MotionEvent motionEvent) {
                // A touch on the background, host list, refresh button or logo hides the
                // suggestions and keyboard and clears the field's focus. onDown returns false, so
                // the detector reports the touch as unhandled and each view's own click handling
                // still runs.
                if (getSuggestionList(SearchFragment.this) != null && getSuggestionList(SearchFragment.this).getVisibility() == View.VISIBLE) {
                    getSuggestionList(SearchFragment.this).setVisibility(View.GONE);
                }
                hideKeyboardFor(SearchFragment.this);
                getPairingInput(SearchFragment.this).clearFocus();
                return false;
            }
        };
        this.refreshButton = inflate.findViewById(R.id.search_btn);
        this.logoView = inflate.findViewById(R.id.iv_logo);
        this.suggestionList.setLayoutManager(new LinearLayoutManager(requireContext()));
        this.suggestionList.setAdapter(this.suggestionAdapter);
        this.suggestionList.addItemDecoration(divider);
        this.suggestionList.addOnScrollListener(scrollListener);
        GestureDetector gestureDetector = new GestureDetector(requireContext(), onGestureListener);
        this.refreshButton.setOnClickListener(this);
        this.logoView.setOnClickListener(this);
        this.rootContainer.setOnTouchListener((view, motionEvent) -> gestureDetector.onTouchEvent(motionEvent));
        this.hostList.setOnTouchListener((view, motionEvent) -> gestureDetector.onTouchEvent(motionEvent));
        this.refreshButton.setOnTouchListener((view, motionEvent) -> gestureDetector.onTouchEvent(motionEvent));
        this.logoView.setOnTouchListener((view, motionEvent) -> gestureDetector.onTouchEvent(motionEvent));
        registerNetworkCallback();
        return inflate;
    }

    static TextView getStatusText(SearchFragment searchFragment) {
        return searchFragment.statusText;
    }

    static RecyclerView getHostList(SearchFragment searchFragment) {
        return searchFragment.hostList;
    }

    static ProgressBar getConnectProgress(SearchFragment searchFragment) {
        return searchFragment.connectProgress;
    }

    static RecyclerView getSuggestionList(SearchFragment searchFragment) {
        return searchFragment.suggestionList;
    }

    static EditText getPairingInput(SearchFragment searchFragment) {
        return searchFragment.pairingCodeInput;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes registerNetworkCallback, then stops the capture and recording services if they
        // are still running.
        if (connectivityManager != null && networkCallback != null) {
            connectivityManager.unregisterNetworkCallback(networkCallback);
        }
        if (isServiceRunning(CaptureScreenService.class)) {
            requireContext().stopService(new Intent(requireContext(), CaptureScreenService.class));
        }
        if (isServiceRunning(LocalRecordingService.class)) {
            requireContext().stopService(new Intent(requireContext(), LocalRecordingService.class));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventMessage option) {
        // Delivered on the main thread, only between onResume and onPause. With a password dialog
        // open, either event dismisses it, resets the socket and shows a matching notice. A
        // no_heartbeat with no dialog open starts an automatic reconnect instead.
        if (option.getName().equals("do_not_disturb")) {
            if (passwordDialog != null && passwordDialog.isShowing() && activity != null) {
                Logger.d("dismiss connect password and disconnect from host due to do not disturb");
                passwordDialog.dismiss();
                SocketClient.getInstance().resetConnectionAsync();
                DialogHelper.showDoNotDisturbDialog(activity);
            }
        } else if (option.getName().equals("no_heartbeat")) {
            Logger.d("Search, no heart beat");
            if (passwordDialog != null && passwordDialog.isShowing() && activity != null) {
                Logger.d("dismiss connect password and disconnect from host due to no heartbeat");
                passwordDialog.dismiss();
                SocketClient.getInstance().resetConnectionAsync();
                DialogHelper.showErrorNotice(activity, view -> DialogHelper.dismissDialog());
            } else {
                Logger.d("reconnect from search receive no heart beat");
                startReconnect();
            }

        }
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // On focus the suggestion list is refreshed from the recent codes and shown; losing focus
        // hides it.
        if (view.getId() == R.id.pairing_code_et) {
            this.isEditFocused = hasFocus;
            if (hasFocus) {
                ArrayList<String> recentNames = ConnectionManager.getInstance().getRecentNames();
                this.suggestionAdapter.setItems(recentNames);
                this.suggestionList.setVisibility(View.VISIBLE);
            } else {
                this.suggestionList.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.d("onPause");
        // Clearing focus hides the suggestions through onFocusChange; discovery is stopped and the
        // bus is unregistered to match onResume.
        this.pairingCodeInput.clearFocus();
        this.suggestionList.setVisibility(View.GONE);
        this.discoveryManager.stop();
        this.cancelTimer();
        this.eventBus.unregister(this);
    }

    @Override // androidx.fragment.app.Fragment
    public void onResume() {
        super.onResume();
        Logger.d("onResume");
        // The order here is: toolbar, favorites reload, discovery unless the tutorial is up, last
        // pairing code, pending reconnect or notice, one-shot update check, then bus registration.
        // The update check clears enabled after running, and registration comes last so onPause
        // can undo it.
        this.refreshSettings();
        this.knownHosts = PrefsStore.getFavoriteHosts(this.activity);
        if (!PrefsStore.getShowSearchTutorial(this.activity, true)) {
            this.showLoadingState();
        }
        this.showPairingHistory();
        this.resumeReconnect();
        if (!UpdateChecker.getInstance().checking && UpdateChecker.getInstance().enabled) {
            UpdateChecker.getInstance().checkForUpdate(this.activity);
            UpdateChecker.getInstance().enabled = false;
        }
        this.eventBus = EventBus.getDefault();
        this.eventBus.register(this);

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        // Any edit to the pairing field, including picking a suggestion, hides the suggestion
        // list.
        suggestionList.setVisibility(View.GONE);
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Forces upper case. The setText call re-enters this method, but by then the text equals
        // its upper-case form, so it stops there. The cursor is moved to the end after the
        // replacement.
        String input = s.toString(), upper = input.toUpperCase();
        if (!input.equals(upper)) {
            pairingCodeInput.setText(upper);
            pairingCodeInput.setSelection(pairingCodeInput.length());
        }
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }

    /**
     * Invoked by onClick when the back button or the toolbar's right icon is clicked.
     */
    public interface BackListener {
        void onBack();
    }

}
