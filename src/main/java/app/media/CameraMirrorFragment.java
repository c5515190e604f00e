/*
 * Shows one WebRTC session inside a fragment: either a remote screen mirror (WEB_RTC_MIRROR) or a
 * local camera stream from the back, front or an external USB camera. onViewCreated builds the
 * controllers for the mode and then calls initWebRtc, which recreates the EGL context and
 * renderer, builds a QWebRtcModule and announces the call through CastMessages; the module's
 * callback supplies a capturer that matches the current cameraType. The camera picker, the USB
 * broadcast receiver, its detach timer and the WebRTC callbacks all read and rewrite cameraType,
 * then call initWebRtc again. Socket messages are parsed as JSON for the module and also routed to
 * the cast, host and permission handlers, while EventBus events cover heartbeat loss, screenshots,
 * permission changes and synchronization.
 */
package app.media;

import org.greenrobot.eventbus.Subscribe;

import org.greenrobot.eventbus.EventBus;

import app.cast.CastMessages;
import app.cast.CastMode;
import app.cast.AppConfig;
import app.cast.EventMessage;
import app.cast.ConnectionManager;
import app.cast.SocketClient;
import app.cast.ToolbarController;

import state.RequestCodeHolder;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import androidx.activity.result.contract.ActivityResultContracts;

import app.common.CameraUtil;
import app.common.DialogHelper;
import app.common.NotificationHelper;
import app.common.PermissionLists;
import app.common.PrefsStore;
import app.common.ToastUtil;
import app.common.UsbCameraInfo;

import com.brarovex.qshare.MyApplication;
import com.brarovex.qshare.QWebRtcModule;
import com.brarovex.qshare.R;
import com.brarovex.qshare.client.control.ControlActivity;
import com.brarovex.qshare.client.home.HomeActivity;
import com.brarovex.qshare.client.home.LocalRecordingService;
import com.brarovex.qshare.client.home.host.UvcVideoCapturer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.EglBase;
import org.webrtc.MyCamera2Enumerator;
import org.webrtc.MyCameraEnumerator;
import org.webrtc.MyCameraVideoCapturer;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoCapturer;

import logging.Logger;

import static app.cast.CastMode.TCP_MIRROR;
import static app.cast.CastMode.WEB_RTC_CAMERA;
import static app.cast.CastMode.WEB_RTC_CAMERA_EXTERNAL;
import static app.cast.CastMode.WEB_RTC_CAMERA_FRONT;
import static app.cast.CastMode.WEB_RTC_CAST;
import static app.cast.CastMode.WEB_RTC_MIRROR;

/**
 * Acts as the annotation toolbar's close and touch listener, and as the click listener for every
 * button bound in bindViews and for the toolbar badge.
 */
public class CameraMirrorFragment extends Fragment implements AnnotationToolbar.CloseListener, AnnotationToolbar.TouchCallback, View.OnClickListener {
    private QWebRtcModule webRtcModule;
    private CountDownTimer usbRetryTimer;
    private EglBase eglBase;
    private SurfaceViewRenderer remoteRenderer;
    private Activity hostActivity;
    private ImageView hostControlButton, helpButton, expandButton, foldButton, backButton, saveButton, annotateButton, touchButton;
    private View panelView, tutorialView;
    /**
     * cameraType selects the session mode, and the camera picker, the USB fallbacks and the detach
     * timer all rewrite it. pendingCameraType holds a built-in camera chosen while the external
     * one is active, and the detach timer consumes it after the USB camera is unplugged.
     */
    private CastMode cameraType, pendingCameraType = null;
    private ToolbarController controlPanel;
    private CameraControls cameraController;
    private AnnotationToolbar mirrorController;
    //保存的截屏檔案的編號
    private int deviceId, saveCount = 0;
    /**
     * touchSelected keeps the remote-touch toggle across resumes. helpShown flips on each help
     * click. externalRetryPending is set when back is pressed with a USB camera still plugged in,
     * so the next detach leaves the screen instead of asking first.
     */
    private boolean touchSelected = false, annotationMode = false, helpShown = false, externalRetryPending = false;
    /**
     * System back and the leave paths in this class both call this directly, so this is where the
     * reconnect type is reset to 0 and the remote display is told to stop staying on before the
     * fragment is popped.
     */
    private final OnBackPressedCallback backPressCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            AppConfig.getInstance().setReconnectType(0);
            CastMessages.sendKeepDisplay(false);
            requireActivity().getSupportFragmentManager().popBackStack();
        }
    };
    /**
     * Rebuilt from the UsbManager device list by loadUsbCameras, and read by the camera picker,
     * the detach handling and initWebRtc.
     */
    private ArrayList<UsbCameraInfo> usbCameras = new ArrayList<>();

    //launcher for the storage permission request used when saving screenshots
    private final ActivityResultLauncher<String[]> permissionLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.RequestMultiplePermissions(),
                    this::onPermissionsResult
            );

    /**
     * Fields are assigned directly instead of through an arguments Bundle, so cameraType and
     * controlPanel exist only on instances made here. Most methods expect both to be non-null.
     */
    public static CameraMirrorFragment newInstance(CastMode cameraType, ToolbarController commandPanel) {
        CameraMirrorFragment fragment = new CameraMirrorFragment();
        fragment.cameraType = cameraType;
        fragment.controlPanel = commandPanel;
        return fragment;
    }

    /**
     * Looks up the mirror overlay views in the activity layout and wires their clicks to onClick.
     * setupControlPanel calls this only in WEB_RTC_MIRROR, so these view fields stay null in
     * camera modes. Save starts enabled only when the connected host reports screenshot support.
     */
    private void bindViews() {
        panelView = requireActivity().findViewById(R.id.panel);
        panelView.setVisibility(View.GONE);
        tutorialView = requireActivity().findViewById(R.id.tutorial);
        tutorialView.setVisibility(View.GONE);

        backButton = requireActivity().findViewById(R.id.returnButton);
        backButton.setOnClickListener(this);
        backButton.setVisibility(View.VISIBLE);

        expandButton = requireActivity().findViewById(R.id.expandButton);
        expandButton.setOnClickListener(this);
        expandButton.setVisibility(View.VISIBLE);

        annotateButton = requireActivity().findViewById(R.id.annotateButton);
        annotateButton.setOnClickListener(this);

        touchButton = requireActivity().findViewById(R.id.touchButton);
        touchButton.setOnClickListener(this);

        saveButton = requireActivity().findViewById(R.id.saveButton);
        saveButton.setOnClickListener(this);
        saveButton.setEnabled(ConnectionManager.getInstance().getHostInfo().getIsSupportScreenshot());

        hostControlButton = requireActivity().findViewById(R.id.hostControlButton);
        hostControlButton.setOnClickListener(this);

        helpButton = requireActivity().findViewById(R.id.helpButton);
        helpButton.setOnClickListener(this);

        foldButton = requireActivity().findViewById(R.id.foldButton);
        foldButton.setOnClickListener(this);
    }

    private void initRenderer() {
        // The first call only creates the EGL context. Later calls first release the old context
        // and renderer, so each rebuild from initWebRtc gets a fresh context that the new module
        // and the renderer share.
        if (null == eglBase) {
            eglBase = EglBase.create();
        } else {
            eglBase.release();
            eglBase = EglBase.create();
            if (null != remoteRenderer) {
                remoteRenderer.release();
                remoteRenderer.setVisibility(View.GONE);
            }
        }

        remoteRenderer = requireActivity().findViewById(R.id.mirror_video_view);
        remoteRenderer.setVisibility(View.VISIBLE);
        remoteRenderer.init(eglBase.getEglBaseContext(), new RendererCommon.RendererEvents() {
            @Override
            public void onFirstFrameRendered() {
            }

            @Override
            public void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotationDegree) {
                Logger.d("mSurfaceViewRenderer onFrameResolutionChanged" + videoWidth + ", " + videoHeight);
                // Renderer events arrive off the view's thread, so the layout change is posted to
                // the view instead of being applied here.
                remoteRenderer.post(this::resetLayoutParams);
            }

            private void resetLayoutParams() {
                ViewGroup.LayoutParams params = remoteRenderer.getLayoutParams();
                params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                params.height = 0;
                remoteRenderer.setLayoutParams(params);
            }
        });
        remoteRenderer.setEnableHardwareScaler(true);
        remoteRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
        remoteRenderer.setMirror(false);
        // Camera modes hand the renderer to cameraController, which setupControllers creates only
        // for these modes; this is why onViewCreated runs setupControllers before initWebRtc.
        if (cameraType == WEB_RTC_CAMERA ||
                cameraType == WEB_RTC_CAMERA_FRONT ||
                cameraType == WEB_RTC_CAMERA_EXTERNAL)
            cameraController.setRenderer(remoteRenderer);
    }

    /**
     * Called on every onResume. Camera modes hide the toolbar and show only the title, with no
     * host icon. Mirror mode hides the toolbar and binds its own overlay buttons instead.
     */
    private void setupControlPanel() {
        controlPanel.setBackAction(false, null);
        controlPanel.setBadgeAction(true, this);

        switch (cameraType) {
            case WEB_RTC_CAMERA_EXTERNAL:
            case WEB_RTC_CAMERA_FRONT:
            case WEB_RTC_CAMERA:
                controlPanel.setToolbarVisibility(View.GONE);
                controlPanel.showTitleOnly(getString(R.string.mirror_camera));
                controlPanel.setHostIconAction(false, null);
                break;
            case WEB_RTC_MIRROR:
                controlPanel.setToolbarVisibility(View.GONE);
                bindViews();
                break;
            default:
                break;
        }
    }

    /**
     * Listens for the app's own USB permission result and for USB attach and detach. From Android
     * 13 the receiver is registered as not exported, which is why requestUsbPermission sets its
     * package on the permission intent so the broadcast still arrives.
     */
    private void registerUsbReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.brarovex.qshare.client.usb");
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            hostActivity.registerReceiver(usbReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            hostActivity.registerReceiver(usbReceiver, filter);
        }
    }

    /**
     * Walks the Camera2 device names and returns the first capturer that matches the wanted
     * facing. The flag is inverted before the test: WEB_RTC_CAMERA passes true, so a back camera
     * (isFrontFacing false) turns true and is taken; WEB_RTC_CAMERA_FRONT passes false, so only
     * front-facing cameras match. Returns null when no device matches or when every matching
     * capturer comes back null.
     */
    private VideoCapturer createCameraCapturer(boolean isFront) {
        Logger.d("createCameraCapturer");

        MyCameraEnumerator cameraEnumerator = new MyCamera2Enumerator(requireContext());
        String[] deviceNames = cameraEnumerator.getDeviceNames();
        for (String deviceName : deviceNames) {
            boolean isFrontFacing = cameraEnumerator.isFrontFacing(deviceName);
            //顛倒過來
            if (isFront) isFrontFacing = !isFrontFacing;
            if (isFrontFacing) {
                MyCameraVideoCapturer videoCapturer = cameraEnumerator.createCapturer(deviceName, null);
                // cameraController receives the capturer before the null check, so it also
                // receives null when creation fails for a device.
                cameraController.setCapturer(videoCapturer);
                if (null != videoCapturer)
                    return videoCapturer;
            }
        }
        return null;
    }

    /**
     * Builds the capturer for the USB camera selected by deviceId and draws into the same
     * renderer. A capturer without a strategy is logged and dropped, so the module receives null.
     */
    private VideoCapturer createUvcCapturer() {
        UvcVideoCapturer videoCapturer = new UvcVideoCapturer(getActivity(), deviceId);
        videoCapturer.setRenderer(remoteRenderer);
        if (null == videoCapturer.getStrategy()) {
            Logger.warn("UvcStrategy = null");
            return null;
        }
        return videoCapturer;
    }

    /**
     * Mirror mode receives remote video into the renderer, camera modes preview their local track
     * there, and WEB_RTC_CAST attaches no renderer. An exception from the constructor is only
     * logged and leaves webRtcModule as it was.
     */
    private void createWebRtcModule(boolean isMirror, QWebRtcModule.WebRtcConfig config) {
        try {
            webRtcModule = new QWebRtcModule(cameraType, config, requireActivity(), eglBase.getEglBaseContext(), webRtcCallback);
            if (isMirror) {
                Logger.d("setRemoteRender");
                webRtcModule.setRemoteRenderer(remoteRenderer);
            } else if (cameraType != WEB_RTC_CAST) {
                //for cast video, we don't set local render
                Logger.d("setLocalRender");
                webRtcModule.setLocalRenderer(remoteRenderer);
            }
        } catch (Exception ex) {
            Logger.e("initial WebRtc error: %s", ex.getMessage());
        }
    }

    /**
     * Rebuilds usbCameras from scratch on each call and keeps only devices that CameraUtil accepts
     * as cameras, each stored by product name and device id. With nothing attached the list ends
     * up empty, and callers treat that as no external camera.
     */
    private void loadUsbCameras() {
        UsbManager usbManager = (UsbManager) hostActivity.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        Logger.d("USB devices count = " + deviceList.size());

        if (null == usbCameras)
            usbCameras = new ArrayList<>();
        else
            usbCameras.clear();
        UsbDevice device;
        for (Map.Entry<String, UsbDevice> deviceEntry : deviceList.entrySet()) {
            device = deviceEntry.getValue();
            if (CameraUtil.isUsbCamera(device)) {
                Logger.d("USB camera = " + device.getProductName());
                usbCameras.add(new UsbCameraInfo(device.getProductName(), device.getDeviceId()));
            }
        }
    }

    /**
     * Looks for the attached device with the given id. A camera without permission gets a system
     * permission request, and its answer comes back to usbReceiver. Otherwise the module is handed
     * a fatal error, the same call the receiver makes once permission is granted. If no attached
     * device has the id, nothing happens.
     */
    private void requestUsbPermission(int deviceId) {
        UsbManager usbManager = (UsbManager) hostActivity.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        Logger.d("USB devices count = " + deviceList.size());
        UsbDevice device;
        for (Map.Entry<String, UsbDevice> deviceEntry : deviceList.entrySet()) {
            device = deviceEntry.getValue();
            Logger.d("USB device getProductName: " + device.getProductName());
            Logger.d("USB device getDeviceName: " + device.getDeviceName());
            Logger.d("USB device getDeviceId: " + device.getDeviceId());
            if (device.getDeviceId() != deviceId) continue;

            if (!usbManager.hasPermission(device) && CameraUtil.isUsbCamera(device)) {
                // 如果当前设备没有权限且是摄像头设备，请求权限
                Intent permissionIntent = new Intent("com.brarovex.qshare.client.usb");
                permissionIntent.setPackage(hostActivity.getPackageName());
                // FLAG_MUTABLE is needed so the system can add the device and the permission
                // result to this broadcast as extras.
                usbManager.requestPermission(device, PendingIntent.getBroadcast(hostActivity, 0, permissionIntent, PendingIntent.FLAG_MUTABLE));
                Logger.d("USB device requestPermission: " + device.getDeviceId());
                return;
            }
            webRtcModule.reportFatalError("USB devices reconnect");
            break;
        }
    }

    //Handles the USB permission result and USB camera attach/detach
    private BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Logger.d("USB receive action: " + action);

            if ("com.brarovex.qshare.client.usb".equals(action)) {
                synchronized (this) {
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    Logger.d("USB receive device: " + device.getDeviceName());
                    // Stored even on denial, so initWebRtc will later look for this device id
                    // among the attached cameras.
                    PrefsStore.setLastCamera(hostActivity, device.getDeviceId());
                }
                if (!intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    Logger.d("USB devices not granted ");
                    return;
                }
                Logger.d("USB devices has EXTRA_PERMISSION_GRANTED ");
                if (null != webRtcModule) webRtcModule.reportFatalError("USB devices reconnect");
            } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                loadUsbCameras();
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                if (cameraType == WEB_RTC_CAMERA_EXTERNAL) {
                    Logger.d("ACTION_USB_DEVICE_DETACHED, mType= %s", cameraType);
                    loadUsbCameras();//load usb again
                    // If another USB camera is still attached, nothing more happens. Once none is
                    // left, capture stops and the decision waits about three seconds.
                    if (usbCameras.isEmpty()) {
                        webRtcModule.stopCapture();
                        // Runs 3000 ms in total with 1000 ms ticks; onTick is unused and only
                        // onFinish acts. The handle is kept so onDestroy can cancel it.
                        usbRetryTimer = new CountDownTimer(3000, 1000) {
                            @Override
                            public void onTick(long millisUntilFinished) {
                            }

                            @Override
                            public void onFinish() {
                                Logger.d("CountDownTimer onFinish");
                                // First case: a built-in camera was picked while the USB one was
                                // active, so it becomes cameraType and the session is rebuilt.
                                // Second case: the mode is still external and no back request is
                                // pending, so the user confirms before leaving. Otherwise back was
                                // pressed earlier with the camera plugged in, so the flag is
                                // cleared and the screen closes at once, with the back camera
                                // saved as the next camera type.
                                if (pendingCameraType != null) {
                                    cameraType = pendingCameraType;
                                    initWebRtc();
                                    pendingCameraType = null;
                                    return;
                                }
                                if (cameraType == WEB_RTC_CAMERA_EXTERNAL && !externalRetryPending) {
                                    // runOnUiThread is used because the dialog must be shown on
                                    // the main thread.
                                    hostActivity.runOnUiThread(this::showConfirm);
                                } else {
                                    externalRetryPending = false;
                                    backPressCallback.handleOnBackPressed();
                                    AppConfig.getInstance().setCameraType(WEB_RTC_CAMERA);
                                }
                            }

                            private void showConfirm() {
                                DialogHelper.showConfirmDialog(hostActivity, this::onConfirm);
                            }

                            // Confirming leaves the screen and saves the back camera as the next
                            // camera type, the same as the back path.
                            private void onConfirm(View v) {
                                DialogHelper.dismissDialog();
                                backPressCallback.handleOnBackPressed();
                                AppConfig.getInstance().setCameraType(WEB_RTC_CAMERA);
                            }
                        };
                        usbRetryTimer.start();
                    }
                }
            }
        }
    };

    /**
     * Callbacks from the camera controls. Type changes are copied into cameraType, back is gated
     * by the connection and by any attached USB camera, and the top camera button opens the
     * picker.
     */
    CameraControls.CameraCallback cameraCallback = new CameraControls.CameraCallback() {
        @Override
        public void onCameraTypeChanged(CastMode cameraType) {
            CameraMirrorFragment.this.cameraType = cameraType;
        }

        @Override
        public void onBackRequested() {
            // Leaving external mode is refused while a USB camera is attached.
            // externalRetryPending makes the later detach close the screen without the confirm
            // dialog.
            if (cameraType == WEB_RTC_CAMERA_EXTERNAL) {
                loadUsbCameras();//load usb again
                if (!usbCameras.isEmpty()) {
                    ToastUtil.showToast(hostActivity, "Please unplug the usb camera first ", Toast.LENGTH_SHORT);
                    externalRetryPending = true;
                    return;
                }
            }
            // initWebRtc clears the ready flag and onConnected sets it, so a back request during a
            // rebuild is only logged.
            if (CameraControls.getConnectionReady()) {
                Logger.d("back");
                backPressCallback.handleOnBackPressed();
                AppConfig.getInstance().setCameraType(WEB_RTC_CAMERA);
            } else Logger.e("ignore back because connection not ready");
        }

        @Override
        public void onTopCameraClicked() {

            // The list is refreshed right before the picker opens, so it offers the cameras
            // attached at that moment.
            loadUsbCameras();//refresh
            hostActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DialogHelper.showListPickerDialog(hostActivity, usbCameras, cameraController.getCameraType(),
                            new CameraSelectCallback() {
                                @Override
                                public void onCameraSelected(String cameraName, int deviceId) {
                                    DialogHelper.dismissDialog();
                                    // Ids 0 and 1 are handled as the built-in entries, told apart
                                    // by comparing the chosen name with the front camera string;
                                    // any other id is a USB device id.
                                    if (deviceId == 0 || deviceId == 1) {
                                        CastMode selectedType;
                                        if (Objects.equals(cameraName, getString(R.string.front_camera))) {
                                            selectedType = WEB_RTC_CAMERA_FRONT;
                                        } else {
                                            selectedType = WEB_RTC_CAMERA;
                                        }
                                        Logger.d("select type= " + selectedType + "mType=" + cameraType);
                                        //previous camera is internal camera and select camera is internal camera too
                                        if (cameraType == WEB_RTC_CAMERA || cameraType == WEB_RTC_CAMERA_FRONT) {
                                            //do not change, from FRONT to FRONT camera
                                            if (cameraController.getCameraType() == selectedType) return;
                                            cameraController.setCameraType(selectedType);
                                            cameraController.switchCamera();
                                            cameraType = selectedType;
                                            //previous camera is external camera and select camera is external camera
                                        } else if (cameraType == WEB_RTC_CAMERA_EXTERNAL && selectedType == WEB_RTC_CAMERA_EXTERNAL) {
                                            cameraType = selectedType;
                                            cameraController.setCameraType(cameraType);
                                            webRtcModule.stopCapture();
                                            initWebRtc();
                                        } else {
                                            // Switching from the external camera to a built-in one
                                            // is deferred: the detach timer applies
                                            // pendingCameraType once the USB camera is unplugged.
                                            ToastUtil.showToast(hostActivity, "Please unplug the usb camera ", Toast.LENGTH_SHORT);
                                            pendingCameraType = selectedType;
                                        }
                                        Logger.d("mType= " + cameraType);
                                    } else {
                                        // USB choice: the id is stored for initWebRtc, the mode
                                        // becomes external, and requestUsbPermission either asks
                                        // for access or reports the fatal error at once.
                                        CameraMirrorFragment.this.deviceId = deviceId;
                                        PrefsStore.setLastCamera(hostActivity, deviceId);
                                        cameraType = WEB_RTC_CAMERA_EXTERNAL;
                                        cameraController.setCameraType(cameraType);
                                        requestUsbPermission(deviceId);
                                    }
                                }
                            });
                }
            });
        }
    };

    /**
     * Rebuilds the renderer and WebRTC module for the current cameraType and announces the call.
     * A module already built is disconnected first. The connection-ready flag is cleared first,
     * so back is ignored until onConnected sets it again.
     */
    private void initWebRtc() {
        Logger.d("initWebRtc");
        if (null != webRtcModule) webRtcModule.disconnect(false);
        // isMirror is fixed from the mode on entry, before any USB fallback rewrites cameraType.
        final boolean isMirror = cameraType == WEB_RTC_MIRROR;
        CameraControls.setConnectionReady(false);
        QWebRtcModule.WebRtcConfig config = new QWebRtcModule.WebRtcConfig();

        // Mirror mode answers the call and sends no video. Camera modes start the call and send
        // video, and only they also send audio, so WEB_RTC_CAST sends video without audio.
        config.initiator = !isMirror;
        config.enableVideoTrack = !isMirror;
        config.enableAudioTrack = cameraType == WEB_RTC_CAMERA
                || cameraType == WEB_RTC_CAMERA_FRONT
                || cameraType == WEB_RTC_CAMERA_EXTERNAL;
        // Rebuilding the renderer releases the previous EGL context, so it must come after the old
        // module is stopped.
        initRenderer();

        try {
            //used external camera
            if (cameraType == WEB_RTC_CAMERA_EXTERNAL) {
                loadUsbCameras();

                // No USB camera is attached, so this falls back to the back camera and forgets the
                // saved device id before building the module; the capturer callback then sees
                // WEB_RTC_CAMERA.
                if (usbCameras.isEmpty()) {
                    ToastUtil.showToast(hostActivity, "can not get external camera, use internal back camera", Toast.LENGTH_SHORT);
                    PrefsStore.setLastCamera(hostActivity, -1);
                    cameraType = WEB_RTC_CAMERA;
                    createWebRtcModule(isMirror, config);
                } else {
                    // granted is true only when the last saved device id is among the attached
                    // cameras; the permission broadcast and the picker are what save that id. For
                    // example, a saved id that matches one attached camera takes the external
                    // path, while a saved -1 never matches.
                    boolean granted = false;
                    deviceId = PrefsStore.getLastCamera(hostActivity, -1);
                    for (int i = 0; i < usbCameras.size(); i++) {
                        if (usbCameras.get(i).getDeviceId() == deviceId) {
                            granted = true;
                            break;
                        }
                    }
                    if (granted) {
                        // The external path builds its module directly and returns early, so it
                        // announces the call but never sends keep-display true, unlike the paths
                        // below.
                        webRtcModule = new QWebRtcModule(cameraType, config, requireActivity(), eglBase.getEglBaseContext(), webRtcCallback);
                        Logger.d("setLocalRender");
                        webRtcModule.setLocalRenderer(remoteRenderer);
                        CastMessages.sendStartCall(cameraType, "camera");
                        return;
                    } else {
                        //saved external camera is not attached
                        ToastUtil.showToast(hostActivity, "external camera not match, use internal back camera", Toast.LENGTH_SHORT);
                        cameraType = WEB_RTC_CAMERA;
                        PrefsStore.setLastCamera(hostActivity, -1);
                        createWebRtcModule(isMirror, config);
                    }
                }
            } else {
                createWebRtcModule(isMirror, config);
            }

        } catch (Exception ex) {
            Logger.e("initial WebRtc error: %s", ex.getMessage());
        }

        // Reached by every non-external path and by both fallbacks. After a fallback cameraType is
        // already WEB_RTC_CAMERA here, so the call is announced as camera.
        boolean isScreen = cameraType.equals(WEB_RTC_MIRROR);
        String mediaType = isScreen ? "screen" : "camera";
        CastMessages.sendStartCall(cameraType, mediaType);
        if (!isScreen) CastMessages.sendKeepDisplay(true);
    }

    /**
     * Both mode groups go fullscreen. Camera modes build CameraControls with cameraCallback and
     * show the first set of controls; mirror mode builds the annotation toolbar with this fragment
     * as its close and touch listener. Other modes create neither controller.
     */
    private void setupControllers() {
        switch (cameraType) {
            case WEB_RTC_CAMERA_EXTERNAL:
            case WEB_RTC_CAMERA_FRONT:
            case WEB_RTC_CAMERA:
                requireActivity().getWindow().setFlags(
                        WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
                cameraController = new CameraControls(getActivity(), cameraType, cameraCallback);
                cameraController.setControlsVisibility(View.VISIBLE, View.GONE);
                break;
            case WEB_RTC_MIRROR:
                requireActivity().getWindow().setFlags(
                        WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
                mirrorController = new AnnotationToolbar(getActivity(), this, this);
                break;
            default:
                break;
        }
    }

    /**
     * In WEB_RTC_MIRROR, a client that is neither host nor auto-connecting marks mirroring and leaves.
     */
    private void leaveIfNotHost() {
        boolean isHost = AppConfig.getInstance().isHost();
        // Called from onResume and on the synchronize event, so a role change while the mirror is
        // open also closes it.
        boolean autoConnect = ConnectionManager.getInstance().isSynchronize();
        if (cameraType == WEB_RTC_MIRROR && !isHost && !autoConnect) {
            AppConfig.getInstance().setMirroring(true);
            backPressCallback.handleOnBackPressed();
        }
    }

    /**
     * The module asks this callback for its capturer, so the video source follows cameraType at
     * the moment of the request. A fallback in initWebRtc therefore changes which camera is
     * opened.
     */
    private final QWebRtcModule.WebRtcCallback webRtcCallback = new QWebRtcModule.WebRtcCallback() {
        @Override
        public VideoCapturer createCameraCapturer() {
            Logger.d("createVideoCapturer, mType: " + cameraType);
            switch (cameraType) {
                case WEB_RTC_CAMERA:
                    return CameraMirrorFragment.this.createCameraCapturer(true);
                case WEB_RTC_CAMERA_FRONT:
                    return CameraMirrorFragment.this.createCameraCapturer(false);
                case WEB_RTC_CAMERA_EXTERNAL:
                    return createUvcCapturer();
                // WEB_RTC_MIRROR and WEB_RTC_CAST get no camera capturer.
                default:
                    return null;
            }
        }

        @Override
        public VideoCapturer createExternalCapturer() {
            Logger.d("createCameraVideoCapturer");
            return createUvcCapturer();
        }

        @Override
        public void onConnected(QWebRtcModule module) {
            Logger.d("onCallConnected");
            // Setting the shared flag re-enables the back button, the back key and the back
            // request, which have been blocked since initWebRtc.
            CameraControls.setConnectionReady(true);
        }

        @Override
        public void onError() {
            // The failed module is disconnected first. A rebuild with a toast follows only while
            // the fragment is attached and QWebRtcModule.defaultOn is false.
            webRtcModule.disconnect(false);

            if (isAdded() && !QWebRtcModule.defaultOn) {
                ToastUtil.showToast(getContext(), getString(R.string.webrt_error_alert), Toast.LENGTH_LONG);
                initWebRtc();
            }
        }

        @Override
        public void onClosed(QWebRtcModule module, boolean autoReconnect) {
            Logger.d("onCallDisconnected");
            Activity activity = getActivity();
            // Only a close with autoReconnect set leaves the screen, on the UI thread; otherwise
            // the closed module stays until something rebuilds it.
            if (autoReconnect) {
                if (activity != null) activity.runOnUiThread(this::goBack);
            }
        }

        private void goBack() {
            backPressCallback.handleOnBackPressed();
        }
    };

    /**
     * Registered in onViewCreated under the class name and removed with the same key in onDetach.
     * A socket disconnect tears down the call; the other connection-state callbacks only log.
     */
    private final SocketClient.ConnectionCallback connectionListener = new SocketClient.ConnectionCallback() {
        @Override
        public void onConnect() {
            Logger.d("onConnected");
        }

        @Override
        public void onReset() {
            Logger.d("onConnectFailed");
        }

        @Override
        public void onDisconnect() {
            Logger.d("onDisconnected");
            if (null != webRtcModule) webRtcModule.disconnect(false);
        }

        @Override
        public void onReconnectGiveUp() {

        }

        @Override
        public boolean onMessage(String message) {
            // Each message is first tried as JSON for the WebRTC module. A parse failure is
            // printed, and the same text still goes to the handlers below.
            try {
                JSONObject msg = new JSONObject(message);
                webRtcModule.handleMessage(msg);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            notifyMirrorStart(message);
            notifyMirrorStop(message);

            notifyMirrorStatus(message);
            // Invitation, host approval, connect and cast dialogs are shown only while the current
            // activity is HomeActivity; the mirror and permission handlers run in any activity.
            if (MyApplication.getInstance().getCurrentActivity() instanceof HomeActivity) {
                showInviteDialog(message);
                showHostApproval(message);

                showConnectDialog(message);
                showCastDialog(message);
            }

            return false;
        }

    };

    /**
     * Approve and deny do nothing here; cancel and close only dismiss the open dialog.
     */
    private void showCastDialog(String message) {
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


    private void showConnectDialog(String message) {
        CastMessages.receiveCastRequestDialog(getActivity(), message);
    }

    /**
     * Runs on the UI thread after a host approval. It refreshes the host icon outside built-in
     * camera modes and, in mirror mode, enables annotation and touch again.
     */
    private void refreshAndEnable() {
        updateMirrorStatusIfNeeded();
        if (cameraType == WEB_RTC_MIRROR) {
            setAnnotationEnabled(true);
            setTouchEnabled(true);
        }
    }

    /**
     * Runs on the UI thread when the host abandons control. It closes the dialog and refreshes the
     * host icon outside built-in camera modes.
     */
    private void closeAndRefresh() {
        DialogHelper.dismissDialog();
        updateMirrorStatusIfNeeded();
    }

    private void showHostApproval(String message) {
        CastMessages.receiveHostAction(message, new CastMessages.HostActionListener() {
            @Override
            public void onApprove() {
                Logger.d("host approve");
                Activity activity = getActivity();
                if (activity == null) return;
                activity.runOnUiThread(CameraMirrorFragment.this::refreshAndEnable);
            }

            @Override
            public void onDeny() {
                Logger.d("host deny");
                DialogHelper.dismissDialog();
            }

            @Override
            public void onCancel() {
                Logger.d("host cancel");
                DialogHelper.dismissDialog();
            }

            @Override
            public void onForbid(String message) {
            }

            @Override
            public void onAbandon() {
                Logger.d("host abandon");
                Activity activity = getActivity();
                if (activity == null) return;
                activity.runOnUiThread(CameraMirrorFragment.this::closeAndRefresh);
                // The synchronize event is posted from the calling thread, and onEvent receives it
                // on the main thread, where leaveIfNotHost runs.
                EventBus.getDefault().post(new EventMessage("synchronize"));
            }
        });
    }

    private void showInviteDialog(String message) {
        // An accepted transfer request reaches postSynchronize, which moves to the UI thread
        // before calling onSynchronize.
        CastMessages.showTransferRequest(getActivity(), message, this::postSynchronize);
    }

    private void notifyMirrorStart(String message) {
        CastMessages.receiveClientConnection(message, null);
    }

    private void notifyMirrorStop(String message) {
        CastMessages.receiveClientPermissionList(message, null);
    }

    /**
     * The current annotation and touch flags are captured before the message is handled, so the
     * callback can compare them with the values the message may have changed.
     */
    private void notifyMirrorStatus(String message) {
        if (cameraType != WEB_RTC_MIRROR) return;
        boolean isAnnotation = AppConfig.getInstance().isAnnotationEnabled();
        boolean isTouch = AppConfig.getInstance().isTouchEnabled();
        CastMessages.receiveDevicePermission(message, () -> {
            refreshFeatureStates(isAnnotation, isTouch);
        });
    }

    /**
     * Any permission the user did not grant produces one toast; the screenshot itself is not
     * retried here.
     */
    private void onPermissionsResult(Map<String, Boolean> permissions) {
        ArrayList<String> missing = new ArrayList<>();
        for (Map.Entry<String, Boolean> entry : permissions.entrySet()) {
            if (!entry.getValue()) {
                missing.add(entry.getKey());
            }
        }

        if (!missing.isEmpty()) {
            ToastUtil.showToast(requireActivity(), getString(R.string.permissions_denied), Toast.LENGTH_SHORT);
        }
    }

    /**
     * Touches on the fragment's root view go to the camera controls when they exist. Returning
     * true consumes the event, and performClick keeps the accessibility click path in step.
     */
    private boolean forwardTouchEvent(View view, MotionEvent event) {
        if (cameraController != null) cameraController.forwardTouchEvent(event);
        view.performClick();
        return true;
    }

    /**
     * Marks this device as no longer the host, tells subscribers to resynchronize, and updates the
     * host icon except in built-in camera modes.
     */
    private void onSynchronize() {
        AppConfig.getInstance().setIsHost(false);
        EventBus.getDefault().post(new EventMessage("synchronize"));
        if (cameraType != WEB_RTC_CAMERA && cameraType != WEB_RTC_CAMERA_FRONT)
            refreshControls();
    }

    private void postSynchronize() {
        Activity activity = getActivity();
        if (null == activity) return;
        activity.runOnUiThread(this::onSynchronize);
    }

    /**
     * Example: annotation was on and the message turned it off, so the annotations toast shows and
     * the toolbar is closed on the UI thread. A feature that stays the same or becomes enabled
     * shows no toast.
     */
    private void refreshFeatureStates(boolean wasAnnotationEnabled, boolean wasTouchEnabled) {
        boolean isAnnotationEnabled = AppConfig.getInstance().isAnnotationEnabled();
        boolean isTouchEnabled = AppConfig.getInstance().isTouchEnabled();
        showFeatureToast(wasAnnotationEnabled, isAnnotationEnabled, R.string.annotations_enabled);
        showFeatureToast(wasTouchEnabled, isTouchEnabled, R.string.remote_touch_enabled);
        updateStatusOnUi(wasAnnotationEnabled, isAnnotationEnabled, wasTouchEnabled, isTouchEnabled);
    }

    /**
     * Each flag that changed is applied: annotation, then touch.
     */
    private void applyFeatureChanges(boolean wasAnnotationEnabled, boolean isAnnotationEnabled, boolean wasTouchEnabled, boolean isTouchEnabled) {
        // XOR is true only when the flag changed, so repeated messages with the same state do
        // nothing. Turning annotation off also leaves drawing mode through onClose and turns the
        // tool off in the toolbar.
        if (wasAnnotationEnabled ^ isAnnotationEnabled) {
            Logger.d("annotation status change: " + wasAnnotationEnabled + " -> " + isAnnotationEnabled);
            setAnnotationEnabled(isAnnotationEnabled);
            if (!isAnnotationEnabled) {
                onClose();
                mirrorController.setAnnotationEnabled(false);
            }
        }
        if (wasTouchEnabled ^ isTouchEnabled) {
            Logger.d("touch status change: " + wasTouchEnabled + " -> " + isTouchEnabled);
            setTouchEnabled(isTouchEnabled);
            if (!isTouchEnabled) {
                mirrorController.setTouchEnabled(false);
            }
        }
    }

    /**
     * getActivity can be null after the fragment detaches, and then the change is dropped.
     */
    private void updateStatusOnUi(boolean wasAnnotationEnabled, boolean isAnnotationEnabled, boolean wasTouchEnabled, boolean isTouchEnabled) {
        Activity activity = getActivity();
        if (activity == null) return;
        activity.runOnUiThread(() -> applyFeatureChanges(wasAnnotationEnabled, isAnnotationEnabled, wasTouchEnabled, isTouchEnabled));
    }

    /**
     * A toast appears only when a feature goes from enabled to disabled.
     */
    private void showFeatureToast(boolean wasEnabled, boolean isEnabled, int messageId) {
        if (wasEnabled && !isEnabled) MyApplication.showToast(getString(messageId));
    }

    /**
     * startForegroundService requires the started service to call startForeground shortly after it
     * starts.
     */
    private void startRecordingService() {
        Intent serviceIntent = new Intent(requireContext(), LocalRecordingService.class);
        requireContext().startForegroundService(serviceIntent);
    }

    /**
     * Compares class names in the running-service list. Since Android 8 this list reports only the
     * caller's own services, which is enough to find LocalRecordingService.
     */
    private boolean isLocalRecordingServiceRunning() {
        ActivityManager manager = (ActivityManager) requireContext().getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo runningService : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (LocalRecordingService.class.getName().equals(runningService.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Enabling or disabling also resets the icon to the unselected image.
     */
    public void setAnnotationEnabled(boolean enabled) {
        annotateButton.setEnabled(enabled);
        annotateButton.setImageResource(R.drawable.annotate_btn);
    }

    public void setTouchEnabled(boolean enabled) {
        touchButton.setEnabled(enabled);
        touchButton.setImageResource(R.drawable.touch_btn);
    }

    /**
     * Shows or hides the tutorial overlay and clears helpShown, so the next help click shows the
     * tutorial again.
     */
    @Override
    public void onTouchStateChanged(boolean active) {
        Logger.d("onShowTutorial: %s", active);
        tutorialView.setVisibility(active ? View.VISIBLE : View.GONE);
        helpShown = false;
    }

    /**
     * Leaving annotation mode brings back the back button and the panel that the annotate click
     * hid.
     */
    @Override
    public void onClose() {
        annotationMode = false;
        backButton.setVisibility(View.VISIBLE);
        panelView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The activity is kept because the USB receiver and its timer need it outside the
        // fragment's own lifecycle calls.
        if (context instanceof Activity activity) {
            hostActivity = activity;
        }
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View view) {
        // In mirror mode, any click first hides the annotation toolbar if it is showing.
        if (cameraType.equals(WEB_RTC_MIRROR)) {
            if (mirrorController.isToolbarVisible())
                mirrorController.setToolbarVisible(false);
        }

        switch (view.getId()) {
            case R.id.annotateButton:
                Logger.d("annotation");
                annotationMode = true;
                // Choosing annotation turns the touch tool off in the toolbar and shows its icon
                // as unselected.
                if (touchSelected) {
                    mirrorController.setTouchEnabled(false);
                    updateTouchIcon(false);
                }
                backButton.setVisibility(View.GONE);
                panelView.setVisibility(View.GONE);
                tutorialView.setVisibility(View.GONE);
                mirrorController.setAnnotationEnabled(true);
                break;
            case R.id.touchButton:
                Logger.d("touch");
                // Each touch click flips the selection; onResume reapplies it while it is still
                // selected.
                touchSelected = !touchSelected;
                mirrorController.setTouchEnabled(touchSelected);
                updateTouchIcon(touchSelected);
                break;
            case R.id.returnButton:
            case R.id.cameraBackButton:
                // Both back buttons share the connection gate, and a successful exit also resets
                // the mirror state.
                if (CameraControls.getConnectionReady()) {
                    Logger.d("back");
                    backPressCallback.handleOnBackPressed();
                    AppConfig.getInstance().resetMirrorState();
                } else {
                    Logger.e("ignore back because connection not ready");
                }
                break;
            case R.id.saveButton:
                // PermissionLists gets the launcher, so a request's result reaches
                // onPermissionsResult. When it returns true, the save button is disabled and
                // dimmed to 0.3 until a screenshot_complete or screenshot_failed event restores
                // it. saveCount is post-incremented, so the first request sends 0 and the next
                // sends 1.
                if (PermissionLists.requestPermissionsIfMissing(requireActivity(), PermissionLists.getStoragePermissions(), permissionLauncher)) {
                    Logger.d("save");
                    AppConfig.getInstance().setState(AppConfig.SessionState.START);
                    saveButton.setEnabled(false);
                    saveButton.setAlpha(0.3f);
                    CastMessages.sendScreenshot(saveCount++);
                }
                break;
            case R.id.foldButton:
                Logger.d("fold");
                panelView.setVisibility(View.GONE);
                tutorialView.setVisibility(View.GONE);
                expandButton.setVisibility(View.VISIBLE);
                break;
            case R.id.expandButton:
                Logger.d("expend");
                // The tutorial shows on the first expand only. The stored flag is set to false at
                // once, so later expands show just the panel.
                if (PrefsStore.getShowExpendTutorial(requireActivity(), true)) {
                    tutorialView.setVisibility(View.VISIBLE);
                    PrefsStore.setShowExpendTutorial(requireActivity(), false);
                } else {
                    tutorialView.setVisibility(View.GONE);
                }
                panelView.setVisibility(View.VISIBLE);
                expandButton.setVisibility(View.GONE);
                break;
            case R.id.helpButton:
                Logger.d("help");
                // helpShown starts false, so the first click shows the tutorial and the second
                // hides it; the panel stays visible either way.
                helpShown = !helpShown;
                int visible = helpShown ? View.VISIBLE : View.GONE;
                tutorialView.setVisibility(visible);
                panelView.setVisibility(View.VISIBLE);
                mirrorController.setTutorialMode(false);
                break;
            case R.id.hostControlButton:
            case R.id.toolbar_badge_icon:
                Logger.d("host");
                // Opens host control, then falls into default, which does nothing more.
                Intent intent = new Intent(getActivity(), ControlActivity.class);
                startActivity(intent);
            default:
                break;
        }
    }

    private void updateTouchIcon(boolean selected) {
        touchButton.setImageResource(selected ? R.drawable.touch_selected : R.drawable.touch_btn);
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only built-in camera modes react: portrait shows the first control set and landscape the
        // second, and the toolbar stays hidden in both.
        if (cameraType == WEB_RTC_CAMERA || cameraType == WEB_RTC_CAMERA_FRONT) {
            if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                Logger.d("in portrait");
                controlPanel.setToolbarVisibility(View.GONE);
                cameraController.setControlsVisibility(View.VISIBLE, View.GONE);
            } else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                Logger.d("in landscape");
                controlPanel.setToolbarVisibility(View.GONE);
                cameraController.setControlsVisibility(View.GONE, View.VISIBLE);
            }
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Tied to the view lifecycle owner, so the back callback is removed when the view is
        // destroyed.
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), backPressCallback);

        View view = inflater.inflate(R.layout.fragment_camera_mirror, container, false);
        view.setOnTouchListener(this::forwardTouchEvent);
        // The USB receiver is registered here and unregistered in onDestroy. The field is nulled
        // there, so a second unregister is skipped.
        registerUsbReceiver();
        return view;
    }

    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);

        // Small screens are locked back to portrait when the fragment goes away, and the shared
        // toolbar that setupControlPanel hid is shown again.
        if (!AppConfig.getInstance().isScreenLarge())
            requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        controlPanel.setToolbarVisibility(View.VISIBLE);
        // A pending USB detach decision is dropped with the fragment.
        if (null != usbRetryTimer) usbRetryTimer.cancel();
        if (null != usbReceiver) {
            hostActivity.unregisterReceiver(usbReceiver);
            usbReceiver = null;
        }
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Logger.d("onDetach");
        // The module is disconnected before the renderer and EGL context it draws with are
        // released, and the renderer is released before the context it was created with.
        if (null != webRtcModule) webRtcModule.disconnect(false);

        if (null != remoteRenderer) remoteRenderer.release();
        if (null != eglBase) eglBase.release();
        SocketClient.getInstance().removeCallback(CameraMirrorFragment.class.getSimpleName());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventMessage updateMessage) {
        switch (updateMessage.getName()) {
            // On heartbeat loss this saves how to reconnect (2 for mirror, 3 for camera modes with
            // the camera type kept), cancels the host request notification and returns to search.
            case "no_heartbeat":
                Logger.d("WebRtc, no heart beat");
                MyApplication.getInstance().keepAlive = true;
                AppConfig.getInstance().setTransferAction(null);
                //cancel the host request notification
                NotificationHelper.getInstance(MyApplication.getContext()).cancelNotification(NotificationHelper.NotificationType.HOST_REQUEST);
                if (cameraType.equals(WEB_RTC_MIRROR))
                    AppConfig.getInstance().setReconnectType(2);
                else {
                    AppConfig.getInstance().setReconnectType(3);
                    AppConfig.getInstance().setCameraType(cameraType);
                }
                MyApplication.getInstance().backToSearch();
                break;
            case "synchronize":
                leaveIfNotHost();
                break;
            case "screenshot_complete":
            case "screenshot_failed":
                // saveButton is bound only in mirror mode.
                if (null == saveButton) return;
                saveButton.setEnabled(ConnectionManager.getInstance().getHostInfo().getIsSupportScreenshot());
                saveButton.setAlpha(1f);
                return;
            // In mirror mode, a permission event without synchronize permission marks a transfer
            // and leaves the screen.
            case "permission":
                boolean isAutoConnect = ConnectionManager.getInstance().isSynchronizePermission();
                if (cameraType == WEB_RTC_MIRROR && !isAutoConnect) {
                    AppConfig.getInstance().setTransferring(true);
                    backPressCallback.handleOnBackPressed();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.d("onPause");
        // The foreground recording service is started on pause only on Android 14 and later, and
        // only if it is not already running.
        if (!isLocalRecordingServiceRunning())
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
                startRecordingService();
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.d("onResume");

        // Controls are set up on every resume, so the mirror views are bound before the mirror
        // block below uses them.
        setupControlPanel();
        refreshControls();

        if (cameraType == WEB_RTC_MIRROR) {
            leaveIfNotHost();
            backButton.setVisibility(View.VISIBLE);
            //Check controls visibility from device session
            boolean isAnnotation = AppConfig.getInstance().isAnnotationEnabled();
            boolean isTouch = AppConfig.getInstance().isTouchEnabled();
            Logger.d("isAnnotation: " + isAnnotation + ", isTouch: " + isTouch + ", mIsTouchSelected" + touchSelected);
            // The buttons follow the session's annotation and touch flags. A disabled feature is
            // also turned off in the toolbar, and a touch tool that is still selected is turned
            // back on.
            setAnnotationEnabled(isAnnotation);
            if (!isAnnotation) mirrorController.setAnnotationEnabled(false);
            setTouchEnabled(isTouch);
            if (!isTouch) mirrorController.setTouchEnabled(false);
            if (touchSelected) {
                mirrorController.setTouchEnabled(touchSelected);
                updateTouchIcon(touchSelected);
            }
        }

        int requestCode = RequestCodeHolder.getInstance().getRequestCode();
        // A stored request code of 1102 triggers one rebuild with the camera type taken from the
        // controls. Resetting it to 1100 first keeps later resumes from repeating the rebuild.
        if (requestCode == 1102) {

            //reset
            RequestCodeHolder.getInstance().setRequestCode(1100);
            cameraType = cameraController.getCameraType();
            AppConfig.getInstance().setCastStarted(true);
            initWebRtc();
        }

    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Controllers come first because initRenderer hands the renderer to cameraController in
        // camera modes. EventBus registration pairs with onDestroy, and the socket callback pairs
        // with onDetach.
        setupControllers();
        initWebRtc();
        EventBus.getDefault().register(this);
        SocketClient.getInstance().addCallback(CameraMirrorFragment.class.getSimpleName(), connectionListener);

        view.setFocusableInTouchMode(true);
        view.requestFocus();

        // The root view takes focus so it receives key events. Back key presses are consumed while
        // the connection is not ready, and every other key passes through.
        view.setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
                // ignore back until the connection is ready
                if (!CameraControls.getConnectionReady()) {
                    Logger.e("ignore back because connection not ready");
                    return true;  // 停止事件的傳遞
                }
            }
            return false;
        });
    }


    /**
     * Mirror mode shows a connect icon for the host and a three-dot icon otherwise; other modes
     * let the shared toolbar refresh its own host icon.
     */
    public void refreshControls() {
        if (cameraType == WEB_RTC_MIRROR) {
            boolean isHost = AppConfig.getInstance().isHost();
            int resourceId = isHost ? R.drawable.connect : R.drawable.three_dot;
            hostControlButton.setImageResource(resourceId);
        } else {
            controlPanel.updateHostIcon();
        }
    }

    private void updateMirrorStatusIfNeeded() {
        if (cameraType != WEB_RTC_CAMERA && cameraType != WEB_RTC_CAMERA_FRONT)
            refreshControls();
    }

    /**
     * Used by the camera picker dialog. index carries the device id, and onCameraSelected treats 0
     * and 1 as built-in cameras.
     */
    public interface CameraSelectCallback {
        void onCameraSelected(String cameraName, int index);
    }
}
