/*
 * Shows a live video stream from a connected host, either a mirrored screen with annotation and
 * touch controls or a camera view, together with the controls around it. onViewCreated builds the
 * mode's helper, starts the decoder sized to the host's aspect ratio and registers a socket
 * callback. onResume rebinds the controls, restores the annotation and touch state from AppConfig
 * and registers for EventBus, which onPause undoes. Socket messages go through CastMessages
 * handlers, while EventBus events handle heartbeat loss, host changes and screenshot results. The
 * fields mode and controller are set only by newInstance, and most paths leave through
 * backCallback.
 */
package app.media;

import app.cast.AppConfig;
import app.cast.ConnectionManager;
import app.cast.CastMessages;
import app.cast.CastMode;
import app.cast.EventMessage;
import app.cast.SocketClient;
import app.cast.ToolbarController;

import app.stream.H264Decoder;
import app.stream.TextureSurfaceListener;

import app.common.DialogHelper;
import app.common.NotificationHelper;
import app.common.PermissionLists;
import app.common.PrefsStore;
import app.common.ToastUtil;

import logging.Logger;
import state.RequestCodeHolder;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.fragment.app.Fragment;

import com.brarovex.qshare.MyApplication;
import com.brarovex.qshare.R;
import com.brarovex.qshare.bean.peer.HostInfo;
import com.brarovex.qshare.client.control.ControlActivity;
import com.brarovex.qshare.client.home.HomeActivity;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Fragment for screen mirroring.
 */
public class MirrorFragment extends Fragment implements AnnotationToolbar.CloseListener, AnnotationToolbar.TouchCallback, View.OnClickListener {

    /**
     * Chooses mirror or camera behaviour throughout; set by newInstance and replaced in onResume
     * with cameraHelper's type when the camera resumes.
     */
    private CastMode mode;
    /**
     * Toolbar shared with the hosting screen; this fragment sets its title, badge and actions,
     * hides it in mirror mode and shows it again in onDestroy.
     */
    private ToolbarController controller;

    /**
     * Created only for TCP_CAMERA in setupCameraOrMirror; in every other mode it stays null.
     */
    private CameraControls cameraHelper;
    /**
     * Created only for TCP_MIRROR in setupCameraOrMirror; it also calls back into onClose and
     * onTouchStateChanged.
     */
    private AnnotationToolbar mirrorHelper;
    private View topBar;
    private View bottomBar;
    /**
     * Looked up through the activity in bindViews, which runs only in mirror mode, so in camera
     * modes these stay null.
     */
    private ImageView backButton, expandButton, touchButton, annotationButton, saveButton, hostButton, helpButton;

    /**
     * Sequence number sent with each screenshot request; the post-increment sends 0 on the first
     * request, then 1, and so on.
     */
    private int saveCount = 0;
    /**
     * Local touch toggle flipped by the touch button and shown through setTouchIcon.
     */
    private boolean touchEnabled = false;
    /**
     * Whether the help button has opened the bottom bar; reset when the tutorial state changes so
     * the next help click opens it again.
     */
    private boolean helpShown = false;

    /**
     * Enabled from construction. Besides handling the system back press, buttons and events call
     * it directly to leave; it resets the reconnect type to 0 before popping the fragment off the
     * back stack.
     */
    private final OnBackPressedCallback backCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            AppConfig.getInstance().setReconnectType(0);
            requireActivity().getSupportFragmentManager().popBackStack();
        }
    };

    /**
     * Registered in a field initializer so it exists before the fragment is created, as the result
     * API requires; results go to onPermissionResult.
     */
    private final ActivityResultLauncher<String[]> permissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(),
            this::onPermissionResult
    );

    // cast stream
    private TextureSurfaceListener streamer;

    // cast connection
    private final SocketClient.ConnectionCallback connectionListener = new SocketClient.ConnectionCallback() {
        @Override
        public void onConnect() {
            Logger.d("onConnected");
        }

        @Override
        public void onReconnectGiveUp() {
        }

        @Override
        public void onReset() {
            Logger.d("onConnectFailed");
        }

        @Override
        public void onDisconnect() {
            Logger.d("onDisconnected");
        }

        // Every incoming message is offered to each handler below in turn; which ones act on it is
        // decided inside CastMessages.
        @Override
        public boolean onMessage(String message) {
            handleConnectMessage(message);
            handleDisconnectMessage(message);
            handleRefreshMessage(message);

            // dialogs are only shown while the home screen is in front
            if (MyApplication.getInstance().getCurrentActivity() instanceof HomeActivity) {
                showPrompt(message);
                showHostRequest(message);

                showCastRequestDialog(message);
                showCastDialog(message);
            }

            // Unlike the dialogs above, these two run whatever activity is in front.
            showNotice(message);

            onRemoteStop(message);

            return false;
        }
    };


    // Public

    public static MirrorFragment newInstance(CastMode mode, ToolbarController controller) {
        // The mode and controller are stored in plain fields rather than in the arguments bundle.
        MirrorFragment fragment = new MirrorFragment();
        fragment.mode = mode;
        fragment.controller = controller;
        return fragment;
    }

    // Override

    @Override
    public void onTouchStateChanged(boolean isTouchVisible) {
        // Called by AnnotationToolbar; shows the help bar while the touch tutorial is visible and
        // clears helpShown so the help button starts from closed.
        Logger.d("onShowTutorial: %s", isTouchVisible);
        bottomBar.setVisibility(isTouchVisible ? View.VISIBLE : View.GONE);
        helpShown = false;
    }

    /**
     * Called by AnnotationToolbar when annotation closes; restores the back button and top bar
     * that the annotation click hid.
     */
    @Override
    public void onClose() {
        backButton.setVisibility(View.VISIBLE);
        topBar.setVisibility(View.VISIBLE);
    }

    // Listener

    @Override
    @SuppressLint("NonConstantResourceId")
    public void onClick(View v) {
        // In mirror mode any click first hides an open annotation toolbar.
        if (mode.equals(CastMode.TCP_MIRROR) && mirrorHelper.isToolbarVisible()) {
            mirrorHelper.setToolbarVisible(false);
        }

        // The btn_mirror_* ids belong to views bound in bindViews; the other ids are toolbar views
        // that use this fragment as their listener, such as the badge given it in setupControls.
        switch (v.getId()) {
            case R.id.btn_mirror_back -> {
                Logger.d("back");
                backCallback.handleOnBackPressed();
            }

            case R.id.btn_mirror_host -> {
                Logger.d("host");
                Intent intent = new Intent(getActivity(), ControlActivity.class);
                intent.putExtra("isMirror", true);
                startActivity(intent);
            }

            case R.id.btn_mirror_expend -> {
                Logger.d("expend");
                // The first expand shows the tutorial bar and clears the preference, which
                // defaults to true, so later expands keep the bar hidden.
                if (PrefsStore.getShowExpendTutorial(requireActivity(), true)) {
                    bottomBar.setVisibility(View.VISIBLE);
                    PrefsStore.setShowExpendTutorial(requireActivity(), false);
                } else {
                    bottomBar.setVisibility(View.GONE);
                }
                topBar.setVisibility(View.VISIBLE);
                expandButton.setVisibility(View.GONE);
            }

            case R.id.btn_mirror_fold -> {
                Logger.d("fold");
                topBar.setVisibility(View.GONE);
                bottomBar.setVisibility(View.GONE);
                expandButton.setVisibility(View.VISIBLE);
            }

            case R.id.btn_mirror_annotation -> {
                Logger.d("annotation");
                // Touch is switched off first so touch and annotation are not active together.
                if (touchEnabled) {
                    mirrorHelper.setTouchEnabled(false);
                    setTouchIcon(false);
                }
                // The back button and top bar stay hidden until onClose shows them again.
                backButton.setVisibility(View.GONE);
                topBar.setVisibility(View.GONE);
                mirrorHelper.setAnnotationEnabled(true);
            }

            case R.id.btn_mirror_touch -> {
                Logger.d("touch");
                touchEnabled = !touchEnabled;
                mirrorHelper.setTouchEnabled(touchEnabled);
                setTouchIcon(touchEnabled);
            }

            case R.id.btn_mirror_save -> {
                // Goes on only when the call returns true; otherwise the launcher result goes to
                // onPermissionResult, which sends nothing, so the user must press save again.
                if (PermissionLists.requestPermissionsIfMissing(requireActivity(), PermissionLists.getStoragePermissions(), permissionLauncher)) {
                    Logger.d("save");
                    AppConfig.getInstance().setState(AppConfig.SessionState.START);
                    // Disabled and dimmed until a screenshot_failed or screenshot_complete event
                    // restores it in onEvent.
                    saveButton.setEnabled(false);
                    saveButton.setAlpha(0.3f);
                    CastMessages.sendScreenshot(saveCount++);
                }
            }

            case R.id.btn_mirror_help -> {
                Logger.d("help");
                // Help toggles the bottom bar, always shows the top bar and turns tutorial mode
                // off.
                helpShown = !helpShown;
                bottomBar.setVisibility(helpShown ? View.VISIBLE : View.GONE);
                topBar.setVisibility(View.VISIBLE);
                mirrorHelper.setTutorialMode(false);
            }

            case R.id.btn_mirror_toggle -> {
                Logger.d("touch");
                // The controller holds the toggle state; the helper is set from it after toggling.
                controller.toggleRight();
                mirrorHelper.setTouchEnabled(controller.isRightToggled());
            }

            case R.id.ivIcWriteOnScreen -> {
                Logger.d("annotation");
                controller.toggleLeft();
                mirrorHelper.setAnnotationEnabled(controller.isLeftToggled());
            }

            case R.id.ivIcBack -> {
                Logger.d("back");
                backCallback.handleOnBackPressed();
            }

            case R.id.toolbar_badge_icon -> {
                Logger.d("host");
                Intent intent = new Intent(getActivity(), ControlActivity.class);
                intent.putExtra("isMirror", true);
                startActivity(intent);
            }

            // Same request as the save button, but with no storage permission check, and it
            // disables the toolbar action instead of saveButton.
            case R.id.ivIcCameraCapturev -> {
                Logger.d("save");
                AppConfig.getInstance().setState(AppConfig.SessionState.START);
                controller.setActionEnabled(false);
                CastMessages.sendScreenshot(saveCount++);
            }
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only camera modes react to rotation: portrait shows the toolbar and the first control
        // group, landscape hides the toolbar and shows the second group.
        if (mode == CastMode.TCP_CAMERA || mode == CastMode.TCP_CAMERA_FRONT) {
            switch (newConfig.orientation) {
                case Configuration.ORIENTATION_PORTRAIT -> {
                    Logger.d("in portrait");
                    controller.setToolbarVisibility(View.VISIBLE);
                    cameraHelper.setControlsVisibility(View.VISIBLE, View.GONE);
                }

                case Configuration.ORIENTATION_LANDSCAPE -> {
                    Logger.d("in landscape");
                    controller.setToolbarVisibility(View.GONE);
                    cameraHelper.setControlsVisibility(View.GONE, View.VISIBLE);
                }
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Tied to the view's lifecycle, so the callback is removed when the view is destroyed.
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), backCallback);
        return inflater.inflate(R.layout.fragment_mirror, container, false);
    }

    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    public void onDestroy() {
        // Shows the toolbar that setupControls hid in mirror mode, then locks portrait unless
        // AppConfig reports a large screen.
        controller.setToolbarVisibility(View.VISIBLE);

        if (!AppConfig.getInstance().isScreenLarge()) {
            requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Logger.d("onDetach");

        // Clearing streamer after stopping lets a later startVideoView build a new decoder.
        if (streamer != null) {
            streamer.stop();
            streamer = null;
        }

        // Uses the same key that onViewCreated registered with.
        SocketClient.getInstance().removeCallback(MirrorFragment.class.getSimpleName());
    }

    /**
     * Delivered on the main thread, and only between onResume and onPause while registered.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventMessage option) {
        switch (option.getName()) {
            case "no_heartbeat" -> {
                // On heartbeat loss the stream stops, the reconnect type is chosen by mode (2 for
                // mirror, 3 for others), the host request notification is cancelled and the app
                // goes back to searching.
                Logger.d("Tcp, no heart beat");

                if (streamer != null) {
                    streamer.stop();
                    streamer = null;
                }

                MyApplication.getInstance().keepAlive = true;

                AppConfig.getInstance().setTransferAction(null);

                // reconnect
                if (mode.equals(CastMode.TCP_MIRROR)) {
                    AppConfig.getInstance().setReconnectType(2);
                } else {
                    AppConfig.getInstance().setReconnectType(3);
                }

                // disable notification
                NotificationHelper.getInstance(MyApplication.getContext()).cancelNotification(NotificationHelper.NotificationType.HOST_REQUEST);

                // reconnect
                MyApplication.getInstance().backToSearch();
            }

            case "synchronize" -> {
                // Posted by onSynchronized and onAbandon; leaves only under the conditions in
                // leaveIfNotHost.
                leaveIfNotHost();
            }

            case "permission" -> {
                boolean isHostMirroring = ConnectionManager.getInstance().isSynchronizePermission();
                // Leaves mirror mode only when synchronize permission is off. The transferring flag is
                // set before leaving.
                if (mode == CastMode.TCP_MIRROR && !isHostMirroring) {
                    AppConfig.getInstance().setTransferring(true);
                    backCallback.handleOnBackPressed();
                }
            }

            case "screenshot_failed", "screenshot_complete" -> {
                // Enabled again only if the host supports screenshots, matching bindViews. Alpha
                // is restored either way. saveButton is bound only in mirror mode; the toolbar
                // save's action is enabled again in every mode.
                if (saveButton != null) {
                    saveButton.setEnabled(ConnectionManager.getInstance().getHostInfo().getIsSupportScreenshot());
                    saveButton.setAlpha(1f);
                }
                controller.setActionEnabled(true);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.d("onPause");
        // Pairs with the registration at the end of onResume.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.d("onResume");

        // setupControls runs bindViews in mirror mode, which must come before updateMirrorIcon
        // because that uses hostButton.
        setupControls();
        updateMirrorIcon();

        if (mode == CastMode.TCP_MIRROR) {
            // May pop the fragment; the rest of onResume still runs.
            leaveIfNotHost();

            boolean isAnnotation = AppConfig.getInstance().isAnnotationEnabled();
            boolean isTouch = AppConfig.getInstance().isTouchEnabled();

            Logger.d("isAnnotation: " + isAnnotation + ", isTouch: " + isTouch);

            // The button state follows AppConfig; the helper itself is switched off only when the
            // flag is false.
            setAnnotationEnabled(isAnnotation);
            if (!isAnnotation) {
                mirrorHelper.setAnnotationEnabled(false);
            }

            setTouchEnabled(isTouch);
            if (!isTouch) {
                mirrorHelper.setTouchEnabled(false);
            }

            // A touch toggle left on from before the pause is applied to the helper and icon
            // again.
            if (touchEnabled) {
                mirrorHelper.setTouchEnabled(touchEnabled);
                setTouchIcon(touchEnabled);
            }
        }

        // A request code of 1102 restarts the camera: the code is set to 1100 so this runs once,
        // mode is taken from cameraHelper and startVideoView runs, which builds a decoder only if
        // none exists.
        if (RequestCodeHolder.getInstance().getRequestCode() == 1102) {
            Logger.d("resume camera");
            RequestCodeHolder.getInstance().setRequestCode(1100);
            mode = cameraHelper.getCameraType();
            startVideoView();
        }

        EventBus.getDefault().register(this);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The helper for the mode must exist before the stream starts; the socket callback is
        // keyed by the class's simple name.
        setupCameraOrMirror();
        startVideoView();

        SocketClient.getInstance().addCallback(MirrorFragment.class.getSimpleName(), connectionListener);
    }


    // Private

    private void leaveIfNotHost() {
        // Leaves only in mirror mode when this device is neither host nor synchronized: with
        // isHost false and isSynchronize false it sets the mirroring flag and goes back, and if
        // either is true it stays.
        boolean isHost = AppConfig.getInstance().isHost();
        boolean isAutoConnect = ConnectionManager.getInstance().isSynchronize();
        if (mode == CastMode.TCP_MIRROR && !isHost && !isAutoConnect) {
            AppConfig.getInstance().setMirroring(true);
            backCallback.handleOnBackPressed();
        }
    }

    /**
     * Sets only the enabled state; the image set here is the disable drawable for both values.
     */
    private void setAnnotationEnabled(boolean enabled) {
        annotationButton.setEnabled(enabled);
        annotationButton.setImageResource(R.drawable.ic_mirror_annotation_disable);
    }

    /**
     * Sets only the enabled state; the touch enable image is applied by setTouchIcon.
     */
    private void setTouchEnabled(boolean enabled) {
        touchButton.setEnabled(enabled);
        touchButton.setImageResource(R.drawable.ic_mirror_touch_disable);
    }

    private void setupCameraOrMirror() {
        // Modes other than TCP_CAMERA and TCP_MIRROR, including TCP_CAMERA_FRONT, get neither
        // helper nor a window flag change.
        switch (mode) {
            case TCP_CAMERA -> {
                requireActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

                cameraHelper = new CameraControls(getActivity(), mode);
                cameraHelper.setControlsVisibility(View.VISIBLE, View.GONE);
            }

            case TCP_MIRROR -> {
                requireActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

                // The fragment is passed as both close listener and touch callback.
                mirrorHelper = new AnnotationToolbar(getActivity(), this, this);
            }
        }
    }

    /**
     * Runs on every onResume in mirror mode, so each resume resets the layout: top and help bars
     * hidden, back and expand buttons shown, save enabled only if the host supports screenshots.
     */
    private void bindViews() {
        Activity activity = requireActivity();

        topBar = activity.findViewById(R.id.llMirrorActivityRoot);
        topBar.setVisibility(View.GONE);

        bottomBar = requireActivity().findViewById(R.id.rlMirrorHelp);
        bottomBar.setVisibility(View.GONE);

        // back button
        backButton = activity.findViewById(R.id.btn_mirror_back);
        backButton.setOnClickListener(this);
        backButton.setVisibility(View.VISIBLE);

        // expand button
        expandButton = activity.findViewById(R.id.btn_mirror_expend);
        expandButton.setOnClickListener(this);
        expandButton.setVisibility(View.VISIBLE);

        // annotation button
        annotationButton = activity.findViewById(R.id.btn_mirror_annotation);
        annotationButton.setOnClickListener(this);

        // touch button
        touchButton = activity.findViewById(R.id.btn_mirror_touch);
        touchButton.setOnClickListener(this);

        // screenshot button
        saveButton = activity.findViewById(R.id.btn_mirror_save);
        saveButton.setOnClickListener(this);

        boolean isSupported = ConnectionManager.getInstance().getHostInfo().getIsSupportScreenshot();
        saveButton.setEnabled(isSupported);

        hostButton = activity.findViewById(R.id.btn_mirror_host);
        hostButton.setOnClickListener(this);

        helpButton = requireActivity().findViewById(R.id.btn_mirror_help);
        helpButton.setOnClickListener(this);

        // fold button
        ImageView foldButton = activity.findViewById(R.id.btn_mirror_fold);
        foldButton.setOnClickListener(this);
    }

    /**
     * Forces a landscape aspect ratio by putting the longer host side first: a 1080x2340 host
     * gives "2340:1080". The decoder is built once and reused across resumes, reading from the
     * host's IP and writing raw data under the cache directory.
     */
    private void startVideoView() {
        TextureView videoView = requireActivity().findViewById(R.id.mirrorTextureView);
        ConstraintLayout rootLayout = requireActivity().findViewById(R.id.cstMirrorContainer);

        ConstraintSet set = new ConstraintSet();
        set.clone(rootLayout);

        HostInfo hostInfo = ConnectionManager.getInstance().getHostInfo();
        int screenWidth = hostInfo.getScreenWidth();
        int screenHeight = hostInfo.getScreenHeight();
        int videoWidth = Math.max(screenWidth, screenHeight);
        int videoHeight = Math.min(screenWidth, screenHeight);
        String aspectRatio = String.format(Locale.US, "%d:%d", videoWidth, videoHeight);
        set.setDimensionRatio(videoView.getId(), aspectRatio);
        set.applyTo(rootLayout);

        Logger.d("videoWidth: " + videoWidth + ", videoHeight: " + videoHeight);

        if (streamer == null) {
            String host = "ws://" + ConnectionManager.getInstance().getHostIp() + ":6790";
            streamer = new H264Decoder(host, videoView, requireActivity().getCacheDir() + "/rawData");
            streamer.start();
        }
    }

    private void setupControls() {
        // The badge action is enabled for every mode with this fragment as its click listener.
        controller.setBadgeAction(true, this);
        switch (mode) {
            case TCP_CAMERA -> {
                controller.showTitleOnly(getString(R.string.mirror_list_camera_title));
                // Camera mode hides the host icon action.
                controller.setHostIconAction(false, null);
            }

            case TCP_MIRROR -> {
                controller.showTitleOnly(getString(R.string.mirror_list_mirror_title));
                // Mirror mode hides the shared toolbar and binds its own on-screen controls
                // instead.
                controller.setToolbarVisibility(View.GONE);
                bindViews();
            }
        }
    }

    /**
     * Collects denied permissions; any denial shows a single toast, and full approval does nothing
     * further.
     */
    private void onPermissionResult(Map<String, Boolean> results) {
        ArrayList<String> denied = new ArrayList<>();
        for (Map.Entry<String, Boolean> entry : results.entrySet()) {
            if (!entry.getValue()) {
                denied.add(entry.getKey());
            }
        }

        if (!denied.isEmpty()) {
            // handle denied permission
            ToastUtil.showToast(requireActivity(), getString(R.string.permission_not_allow), Toast.LENGTH_SHORT);
        }
    }

    private void syncAndRefresh() {
        // Only non-camera modes refresh the host and mirror icons.
        if (mode != CastMode.TCP_CAMERA && mode != CastMode.TCP_CAMERA_FRONT) {
            controller.updateHostIcon();
            updateMirrorIcon();
        }
    }

    private void postSynchronized() {
        // Runs onSynchronized on the UI thread.
        requireActivity().runOnUiThread(this::onSynchronized);
    }

    /**
     * Compares the flags read before receiveDevicePermission with their current values. For
     * example annotation true before and false after gives the wift_end toast, then applyToggles
     * disables annotation.
     */
    private void updateToggles(boolean isAnnotation, boolean isTouch) {
        boolean isAnnotationNew = AppConfig.getInstance().isAnnotationEnabled();
        boolean isTouchNew = AppConfig.getInstance().isTouchEnabled();

        notifyStatusChange(isAnnotation, isAnnotationNew, R.string.wift_end);
        notifyStatusChange(isTouch, isTouchNew, R.string.miracast_end);
        scheduleToggleUpdate(isAnnotation, isAnnotationNew, isTouch, isTouchNew);
    }

    /**
     * Toasts only on a true to false change; turning on is silent.
     */
    private void notifyStatusChange(boolean oldState, boolean newState, int messageRes) {
        if (oldState && !newState) {
            MyApplication.showToast(getString(messageRes));
        }
    }

    /**
     * Does nothing once the fragment has no activity, so no UI update runs after detach.
     */
    private void scheduleToggleUpdate(boolean oldAnnotation, boolean newAnnotation, boolean oldTouch, boolean newTouch) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        activity.runOnUiThread(() -> applyToggles(oldAnnotation, newAnnotation, oldTouch, newTouch));
    }

    private void applyToggles(boolean oldAnnotation, boolean newAnnotation, boolean oldTouch, boolean newTouch) {
        // Each change is applied, both when one update carries both. When annotation turns off,
        // onClose restores the top bar and back button.
        if (oldAnnotation ^ newAnnotation) {
            Logger.d("annotation status change: " + oldAnnotation + " -> " + newAnnotation);
            setAnnotationEnabled(newAnnotation);
            if (!newAnnotation) {
                onClose();
                mirrorHelper.setAnnotationEnabled(false);
            }
        }
        if (oldTouch ^ newTouch) {
            Logger.d("touch status change: " + oldTouch + " -> " + newTouch);
            setTouchEnabled(newTouch);
            if (!newTouch) {
                mirrorHelper.setTouchEnabled(false);
            }
        }
    }

    /**
     * In mirror mode this needs hostButton, so bindViews must have run.
     */
    public void updateMirrorIcon() {
        if (mode == CastMode.TCP_MIRROR) {
            boolean isHost = AppConfig.getInstance().isHost();
            int iconRes = isHost ? R.drawable.ic_back_normal : R.drawable.ic_back_scan;
            // The host sees ic_back_normal, others ic_back_scan.
            hostButton.setImageResource(iconRes);
        } else {
            // Camera modes update the toolbar's host icon instead.
            controller.updateHostIcon();
        }
    }

    private void setTouchIcon(boolean status) {
        touchButton.setImageResource(status ? R.drawable.ic_mirror_touch_enable : R.drawable.ic_mirror_touch_disable);
    }

    // Tcp

    private void goBack() {
        // Passed to onRemoteStop as the action for a remote stop.
        backCallback.handleOnBackPressed();
    }

    private void onSynchronized() {
        // Cleared before the synchronize option is handed to EventBus, because the synchronize
        // case calls leaveIfNotHost, which only acts when isHost is false.
        AppConfig.getInstance().setIsHost(false);
        EventBus.getDefault().post(new EventMessage("synchronize"));

        // Camera modes skip the icon refresh.
        if (mode != CastMode.TCP_CAMERA && mode != CastMode.TCP_CAMERA_FRONT) {
            updateMirrorIcon();
        }
    }

    private void handleConnectMessage(String message) {
        // Passes no callback, so nothing in this fragment reacts to the result.
        CastMessages.receiveClientConnection(message, null);
    }

    private void handleDisconnectMessage(String message) {
        // Passes no callback, so nothing in this fragment reacts to the result.
        CastMessages.receiveClientPermissionList(message, null);
    }

    private void handleRefreshMessage(String message) {
        // Only mirror mode tracks device permission changes.
        if (mode != CastMode.TCP_MIRROR) {
            return;
        }

        // Read before receiveDevicePermission runs; updateToggles reads the flags again to find what
        // changed.
        boolean isAnnotation = AppConfig.getInstance().isAnnotationEnabled();
        boolean isTouch = AppConfig.getInstance().isTouchEnabled();

        // The lambda keeps the snapshot taken above for updateToggles to compare against.
        CastMessages.receiveDevicePermission(message, () -> updateToggles(isAnnotation, isTouch));
    }

    private void showPrompt(String message) {
        // Accepting the transfer leads to postSynchronized.
        CastMessages.showTransferRequest(getActivity(), message, this::postSynchronized);
    }

    private void showHostRequest(String message) {
        // Approval refreshes icons on the UI thread and, in mirror mode, enables both buttons;
        // cancel and deny close the dialog; abandon closes it, refreshes icons and posts
        // synchronize.
        CastMessages.receiveHostAction(message, new CastMessages.HostActionListener() {
            @Override
            public void onApprove() {
                Logger.d("host approve");
                requireActivity().runOnUiThread(this::syncMirrorState);
            }

            @Override
            public void onForbid(String hostIp) {

            }

            @Override
            public void onCancel() {
                Logger.d("host cancel");
                DialogHelper.dismissDialog();
            }

            @Override
            public void onDeny() {
                Logger.d("host deny");
                DialogHelper.dismissDialog();
            }

            @Override
            public void onAbandon() {
                Logger.d("host abandon");
                requireActivity().runOnUiThread(this::dismissAndSync);
                EventBus.getDefault().post(new EventMessage("synchronize"));
            }

            private void dismissAndSync() {
                DialogHelper.dismissDialog();
                syncAndRefresh();
            }

            private void syncMirrorState() {
                syncAndRefresh();
                if (mode == CastMode.TCP_MIRROR) {
                    setAnnotationEnabled(true);
                    setTouchEnabled(true);
                }
            }
        });
    }

    private void showCastDialog(String message) {
        // Only cancel and close act, each by closing the dialog.
        CastMessages.receiveCastAction(getActivity(), message, new CastMessages.CastActionListener() {
            @Override
            public void onApprove() {

            }

            @Override
            public void onDeny() {

            }

            @Override
            public void onCancel() {
                Logger.d("cast cancel");
                DialogHelper.dismissDialog();
            }

            @Override
            public void onClose() {
                Logger.d("cast close");
                DialogHelper.dismissDialog();
            }
        });
    }

    private void showNotice(String message) {
        CastMessages.receiveAudioControl(message);
    }

    private void showCastRequestDialog(String message) {
        CastMessages.receiveCastRequestDialog(getActivity(), message);
    }

    public void onRemoteStop(String message) {
        // A stop message from the remote side leaves through goBack.
        CastMessages.receiveStopCallTcp(message, this::goBack);
    }
}
