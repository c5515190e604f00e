/*
 * Main screen after a host is chosen. It hosts CastHomeFragment and swaps in mirror, camera or
 * RTSP fragments chosen by CastMode. It launches MediaActivity for media sharing and for incoming
 * ACTION_SEND shares, and on resume it shows pending transfer and cast requests held in AppConfig.
 * Creation reads the host list from the intent, builds the ToolbarController before the home
 * fragment that takes it, and 200 ms later checks the overlay permission, ending the session the
 * same way back does if the user refuses. NFC reader mode is active while the activity is resumed,
 * so tags go to a callback that ignores them. On destroy, a Wi-Fi network joined through NFC or
 * BLE is dropped.
 */
package com.brarovex.qshare.client.home;

import app.cast.AppConfig;
import app.cast.CastMessages;
import app.cast.CastMode;
import app.cast.SocketClient;
import app.cast.ToolbarController;

import app.common.DialogHelper;
import app.common.NotificationHelper;
import app.common.PermissionLists;
import app.common.PrefsStore;
import app.common.ShareUtils;
import app.common.ToastUtil;

import app.media.CameraMirrorFragment;
import app.media.MirrorFragment;
import app.media.RtspCastFragment;

import app.model.NetworkItem;

import state.RequestCodeHolder;

import logging.Logger;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.PersistableBundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.brarovex.qshare.MyApplication;
import com.brarovex.qshare.R;
import com.brarovex.qshare.client.media.MediaActivity;
import com.brarovex.qshare.client.network.WifiConnectHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class HomeActivity extends AppCompatActivity {
    private CastHomeFragment homeFragment;
    /**
     * When true, the portrait and landscape locks for home and mirror modes are skipped. Camera
     * modes set sensor orientation regardless.
     */
    private boolean isLargeScreen;
    private ToolbarController toolbarController;
    private ArrayList<ShareUtils.MediaItem> mediaItems = new ArrayList<>();
    private ArrayList<NetworkItem> hostList = new ArrayList<>();
    /**
     * Set to the mode most recently passed to showMirrorFragment, and cleared to null by back.
     */
    private CastMode currentMode;
    private int mediaPosition = -1;
    /**
     * Enabled from creation, back here ends the cast session instead of only leaving the screen.
     * The overlay-permission paths call it directly to end the session the same way.
     */
    private final OnBackPressedCallback backCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            currentMode = null;
            // Resets the reconnect type to 0, the same value resetHomeFragment restores, before
            // the connection is torn down.
            AppConfig.getInstance().setReconnectType(0);
            Logger.d("back to search");
            // The disconnect message is sent before the socket reset is started, and only then
            // does the app return to search.
            CastMessages.sendDisconnect();
            SocketClient.getInstance().resetConnectionAsync();
            MyApplication.getInstance().backToSearch();
        }
    };
    /**
     * Both launchers are registered as field initializers because registerForActivityResult must
     * be called before the activity reaches STARTED; calling it later throws.
     */
    private final ActivityResultLauncher<Intent> overlayPermissionLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    this::onOverlayPermissionResult
            );
    private final ActivityResultLauncher<String[]> permissionLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.RequestMultiplePermissions(),
                    this::onPermissionsResult
            );

    private void onOverlayPermissionResult(ActivityResult result) {
        // The system's overlay screen always returns RESULT_CANCELED: the session ends the same
        // way back does only if the permission is still missing.
        if (!Settings.canDrawOverlays(this)) {
            backCallback.handleOnBackPressed();
        }
    }

    /**
     * Collects every permission that came back false. Any denial shows a single toast.
     * handleIntent is not called again here, so a share that arrived while a permission was
     * missing waits for the next intent.
     */
    private void onPermissionsResult(Map<String, Boolean> result) {
        List<String> deniedList = new ArrayList<>();
        for (Map.Entry<String, Boolean> entry : result.entrySet()) {
            if (!entry.getValue()) {
                deniedList.add(entry.getKey());
            }
        }

        if (!deniedList.isEmpty()) {
            ToastUtil.showToast(this, getString(R.string.toast_permission_denied), Toast.LENGTH_SHORT);
        }
    }

    /**
     * These callbacks act as commands. onOpenMediaShare opens the media screen.
     * onOpenCamera picks a camera mode and onOpenMirror picks a mirror mode, each chosen by
     * a protocol string.
     */
    private final CastHomeFragment.CastHostListener homeCallback = new CastHomeFragment.CastHostListener() {
        @Override
        public void onOpenMediaShare(boolean isHost) {

            Logger.d("media share");

                    // The pending items and index are read from RequestCodeHolder and written back
                    // with isHost only when the list is non-empty. MediaActivity is started in
                    // either case.
                    mediaItems = RequestCodeHolder.getInstance().getMediaItems();
                    mediaPosition = RequestCodeHolder.getInstance().getIndex();

                    if (mediaItems != null && !mediaItems.isEmpty()) {
                        Logger.d("mHomeCallback, mMediaItems!= null");
                        RequestCodeHolder.getInstance().setItems(mediaItems, mediaPosition, isHost);
                    }


            Intent intent = new Intent(HomeActivity.this, MediaActivity.class);

            startActivity(intent);



        }

        @Override
        public void onOpenCamera(String protocol) {
            Logger.d("camera use %s protocol", protocol);
            // "tcp" and "rtsp" are matched exactly. Any other value uses the CastMode from
            // AppConfig's camera type.
            switch (protocol) {
                case "tcp":
                    showMirrorFragment(CastMode.TCP_CAMERA);
                    break;
                case "rtsp":
                    showMirrorFragment(CastMode.RTSP_CAMERA);
                    break;
                default:
                    showMirrorFragment(AppConfig.getInstance().getCameraType());
                    break;
            }
        }

        @Override
        public void onOpenMirror(String protocol) {
            Logger.d("mirror use %s protocol", protocol);
            switch (protocol) {
                case "tcp":
                    showMirrorFragment(CastMode.TCP_MIRROR);
                    break;
                case "rtsp":
                    // For mirroring, "rtsp" opens the same RTSP camera mode as the camera path
                    // does, and any unmatched value falls back to WebRTC mirroring.
                    showMirrorFragment(CastMode.RTSP_CAMERA);
                    break;
                default:
                    showMirrorFragment(CastMode.WEB_RTC_MIRROR);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passing null drops any saved state, so the system never restores fragments after
        // recreation, and showHome always builds a fresh home fragment.
        super.onCreate(null);
        Logger.d("onCreate");


        setContentView(R.layout.activity_home);

        // Null when the starting intent lacks a "hostList" extra. The value is passed as is to
        // CastHomeFragment.
        hostList = getIntent().getParcelableArrayListExtra("hostList");

        isLargeScreen = AppConfig.getInstance().isScreenLarge();
        getOnBackPressedDispatcher().addCallback(this, backCallback);

        // Must run before showHome, which passes toolbarController into the new home fragment.
        initController();
        showHome();

        scheduleOverlayCheck();

        // The launch intent is kept only when no refresh is flagged and the connection came from
        // NFC or BLE. Otherwise an empty intent replaces it, so handleIntent finds no share action
        // and only runs its storage permission check.
        if (PrefsStore.shouldRefreshIntent(this, false)) {
            setIntent(new Intent());
            PrefsStore.setRefreshIntent(this, false, "");
        } else {
            if (!WifiConnectHelper.isConnectedByNfcOrBle()) {
                setIntent(new Intent());
            }
        }

        handleIntent(getIntent());

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.d("onDestroy");
        // Clears the keep-alive flag so that a later checkOverlayPermission does not auto-click
        // cast for this finished session.
        AppConfig.getInstance().setKeepAlive(false);

        // Leaves the network joined through NFC or BLE and resets the connect type, so the next
        // session is not treated as NFC or BLE connected.
        if (WifiConnectHelper.isConnectedByNfcOrBle()) {
            boolean isSuccess = WifiConnectHelper.disconnectFromSsid(this, WifiConnectHelper.getSsid());
            Logger.d("disconnectResult = %s", isSuccess);
            WifiConnectHelper.setConnectType("", false);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Logger.d("onNewIntent");
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Reader mode is enabled in onResume and may only run while the activity is in the
        // foreground, so it is turned off on every pause.
        NfcManager nfcManager = (NfcManager) getSystemService(NFC_SERVICE);
        if (nfcManager != null) {
            NfcAdapter nfcAdapter = nfcManager.getDefaultAdapter();
            if (nfcAdapter != null) {
                nfcAdapter.disableReaderMode(this);
            }
        }

    }

    @SuppressLint("NonConstantResourceId")
    @Override
    protected void onResume() {
        super.onResume();
        Logger.d("onResume");

        // Each pending request is shown at most once: it is cleared from AppConfig and its
        // notification is cancelled right after its dialog opens.
        if (AppConfig.getInstance().getTransferAction() != null) {
            DialogHelper.showPermissionRequestDialog(
                    this,
                    AppConfig.getInstance().getTransferAction().getName(),
                    this::onConfirmClick
            );
            AppConfig.getInstance().setTransferAction(null);
            NotificationHelper.getInstance(this)
                    .cancelNotification(NotificationHelper.NotificationType.HOST_REQUEST);
        }
        if (AppConfig.getInstance().getCastRequest() != null) {
            String hostName = AppConfig.getInstance().getCastRequest().getName();
            String code = AppConfig.getInstance().getCastRequest().getUrl();
            DialogHelper.showCastPermissionDialog(this, hostName, AppConfig.getInstance().getCastRequest().getCategory(), code);
            AppConfig.getInstance().setCastRequest(null);
            NotificationHelper.getInstance(this)
                    .cancelNotification(NotificationHelper.NotificationType.CAST_REQUEST);
        }

        NfcManager nfcManager = (NfcManager) getSystemService(NFC_SERVICE);
        if (nfcManager != null) {
            NfcAdapter nfcAdapter = nfcManager.getDefaultAdapter();
            if (nfcAdapter != null) {
                // Covers every tag technology and suppresses platform sounds. While reader mode is
                // on, tags reach only the callback below, which logs and ignores them. The
                // presence check runs every 3000 ms.
                int flag = NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_B |
                        NfcAdapter.FLAG_READER_NFC_F | NfcAdapter.FLAG_READER_NFC_V |
                        NfcAdapter.FLAG_READER_NFC_BARCODE | NfcAdapter.FLAG_READER_NO_PLATFORM_SOUNDS;

                Bundle options = new Bundle();
                options.putInt(NfcAdapter.EXTRA_READER_PRESENCE_CHECK_DELAY, 3000);

                nfcAdapter.enableReaderMode(this, tag -> {
                    // ignore tag
                    Logger.e("ignore tag");
                }, flag, options);

            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        super.onSaveInstanceState(outState, outPersistentState);
    }

    /**
     * Approving sends "approve", marks this device as no longer host, and refreshes the toolbar's
     * host icon. Cancelling only sends "deny". Any other id just closes the dialog.
     */
    private void onConfirmClick(View v) {
        DialogHelper.dismissDialog();
        int id = v.getId();
        if (id == R.id.action_ok) {
            Logger.d("approve");
            CastMessages.sendTransferAction("approve");
            AppConfig.getInstance().setIsHost(false);
            toolbarController.updateHostIcon();
        } else if (id == R.id.action_cancel) {
            Logger.d("deny");
            CastMessages.sendTransferAction("deny");
        }
    }

    private void resetHomeFragment() {
        if (AppConfig.getInstance().getReconnectType() != 0) {
            AppConfig.getInstance().setReconnectType(0);
        }
        homeFragment.stopCast();
    }

    /**
     * Replaces whatever is in fragmentContainer. Back-stack entries are tagged for the mirror
     * modes. Failures such as committing after the state has been saved are logged, and the
     * fragment is then not shown.
     */
    private void showFragment(boolean isBackToStack, Fragment fragment, String tag) {
        try {
            if (isBackToStack) {
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.fragmentContainer, fragment, tag)
                        .addToBackStack(tag)
                        .commit();
            } else {
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.fragmentContainer, fragment, tag)
                        .commit();
            }
        } catch (Exception e) {
            Logger.e("can not show " + tag + " fragment%s", e.getMessage());
        }
    }

    private void stopHomeFragment() {
        homeFragment.stopCastNow();
    }

    /**
     * Storing the intent again keeps getIntent in step when this is reached from onNewIntent.
     */
    private void handleIntent(Intent intent) {

        setIntent(intent);

        if (intent == null) return;

        // Runs for every non-null intent, empty ones included. If a storage permission is missing,
        // the request is launched and this intent is dropped.
        boolean isGranted = PermissionLists.requestPermissionsIfMissing(
                this,
                PermissionLists.getStoragePermissions(),
                permissionLauncher
        );

        if (!isGranted) return;

        String action = intent.getAction();

        if (Intent.ACTION_SEND.equals(action) || Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            // Pops every back-stack entry, leaving only the home fragment, and stops its cast
            // before the share is handled.
            getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            runOnUiThread(this::resetHomeFragment);
            boolean isHost = AppConfig.getInstance().isHost();
            // The share goes on to MediaActivity when do-not-disturb is off or this device is
            // host. The same intent object is redirected, keeping its action and extras. Otherwise
            // the exit-media dialog is shown.
            if (!AppConfig.getInstance().isDoNotDisturb() || isHost) {
                Logger.d("start MediaActivity");
                intent.setClass(this, MediaActivity.class);
                startActivity(intent);
                return;
            }
            DialogHelper.showExitMediaDialog(this);
        }
    }

    private void showFragmentLater(Fragment fragment, String tag, boolean isBackToStack) {
        // runOnUiThread runs the transaction immediately when called on the main thread and posts
        // it otherwise.
        runOnUiThread(() -> showFragment(isBackToStack, fragment, tag));
    }

    @SuppressLint("SourceLockedOrientationActivity")
    private void showHome() {
        if (!isLargeScreen) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        homeFragment = CastHomeFragment.newInstance(toolbarController, hostList, homeCallback);
        showFragmentLater(homeFragment, "home", false);

    }

    /**
     * Mirror modes lock landscape on small screens, camera modes follow the sensor, and each
     * fragment goes on the back stack under its own tag. A mode not listed here changes
     * currentMode but shows nothing.
     */
    private void showMirrorFragment(CastMode mode) {

        Logger.d("showMirrorFragment: %s", mode);

        currentMode = mode;

        switch (mode) {
            case WEB_RTC_MIRROR:
                if (!isLargeScreen) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
                showFragmentLater(CameraMirrorFragment.newInstance(mode, toolbarController), "mirror_down", true);
                break;

            case WEB_RTC_CAMERA_FRONT:
            case WEB_RTC_CAMERA:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                showFragmentLater(CameraMirrorFragment.newInstance(mode, toolbarController), "mirror_up_camera", true);
                break;
            case WEB_RTC_CAMERA_EXTERNAL:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                showFragmentLater(CameraMirrorFragment.newInstance(mode, toolbarController), "mirror_up_camera", true);
                break;
            case TCP_MIRROR:
                if (!isLargeScreen) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
                showFragmentLater(MirrorFragment.newInstance(mode, toolbarController), "tcp_down", true);
                break;
            case TCP_CAMERA:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                showFragmentLater(MirrorFragment.newInstance(mode, toolbarController), "tcp_up_camera", true);
                break;
            case RTSP_CAMERA:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                showFragmentLater(RtspCastFragment.newInstance(toolbarController), "rtsp_up_camera", true);
                break;
        }
    }


    private void scheduleOverlayCheck() {
        // The Handler binds to the calling thread's looper, here the main thread, so the check
        // runs on it after 200 ms.
        new Handler().postDelayed(this::checkOverlayPermission, 200);
    }

    private void initController() {
        toolbarController = new ToolbarController(this);
    }

    private void onOverlayRequestClick(View v) {
        DialogHelper.dismissDialog();
        int id = v.getId();
        if (id == R.id.action_ok) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
            overlayPermissionLauncher.launch(intent);
            return;
        }
        backCallback.handleOnBackPressed();
    }

    private void checkOverlayPermission() {
        if (!Settings.canDrawOverlays(this)) {
            // Without the permission, the user chooses between the system settings screen and
            // ending the session.
            DialogHelper.showSaveConfirmDialog(this, this::onOverlayRequestClick);
            return;
        }
        // The flag is cleared before clicking, so the automatic cast start happens at most once
        // per time the flag is set.
        if (AppConfig.getInstance().isKeepAlive()) {
            AppConfig.getInstance().setKeepAlive(false);
            homeFragment.clickCastButton();
        }
    }

    /**
     * Callable from any thread. It acts only while the home fragment is attached, and the stop
     * itself runs on the main thread.
     */
    public void stopCastNow() {
        if (homeFragment != null && homeFragment.isAdded()) {
            Logger.d("stopCastNow");
            runOnUiThread(this::stopHomeFragment);
        }
    }
}
