/*
 * Controls a camera preview screen with two parallel sets of buttons, bound from the
 * FragmentActivity's layout in bindViews, and drives a WebRTC capturer and renderer from them.
 * After construction the owner must call setRenderer and setCapturer before any switch, capture,
 * flash or exposure action, because those paths use both objects without null checks; setCapturer
 * also creates the pinch detector that forwardTouchEvent feeds. A capture briefly attaches a frame
 * listener to the renderer, and the grabbed frame, mirrored unless the type is WEB_RTC_CAMERA,
 * opens a ShareDialogFragment. Mic changes go out on the EventBus, and the static connectionReady
 * flag, shared by all instances, gates back navigation when no CameraCallback is set.
 */
package app.media;

import com.brarovex.qshare.R;

import app.cast.CastMode;
import app.cast.AppConfig;
import app.cast.EventMessage;
import app.common.UsbCameraInfo;
import org.greenrobot.eventbus.EventBus;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.webrtc.EglRenderer;
import org.webrtc.MyCameraVideoCapturer;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoCapturer;

import logging.Logger;

public class CameraControls implements View.OnClickListener{

    /**
     * Receives one rendered frame as a Bitmap. For every type other than WEB_RTC_CAMERA, including
     * the front and external types, the frame is mirrored before it is passed to a new
     * ShareDialogFragment shown on the host's fragment manager.
     */
    private final EglRenderer.FrameListener frameListener = new EglRenderer.FrameListener() {
        @Override
        public void onFrame(Bitmap bitmap) {
            Bitmap shareImage = bitmap;
            if(!cameraType.equals(CastMode.WEB_RTC_CAMERA)) {
                shareImage = mirrorBitmap(bitmap);
            }
            ShareDialogFragment fragment = new ShareDialogFragment(shareImage);
            fragment.show(host.getSupportFragmentManager(), ShareDialogFragment.class.getSimpleName());
        }
    };

    /**
     * Optional hooks for the owner. With the two-argument constructor it stays null, so the
     * onBackRequested and onCameraTypeChanged calls are skipped.
     */
    public interface CameraCallback {
        void onTopCameraClicked();
        void onCameraTypeChanged(CastMode cameraType);
        void onBackRequested();
    }

    private FragmentActivity host;
    private SurfaceViewRenderer renderer;
    private MyCameraVideoCapturer cameraCapturer;
    private CastMode cameraType;
    private CameraCallback cameraCallback;
    private ArrayList<UsbCameraInfo> cameraList = new ArrayList<>();

    private View primaryControlsTop;
    private View secondaryControlsTop;
    private View secondaryControlsBottom;
    private View primaryControlsBottom;
    private ImageView micIconPreview;
    private ImageView micIconOverlay;
    private ImageView topCameraButton;
    private ToggleButton settingsToggle;
    private ToggleButton subSettingsToggle;
    private View settingsPanel;
    private View subSettingsPanel;
    private ImageView micIcon;
    private ImageView micIconAlt;
    private ImageView switchCameraButton;
    private ImageView switchCameraButtonAlt;
    private View zoomPanel;
    private View zoomPanelAlt;
    private ToggleButton exposureToggle;
    private ToggleButton exposureToggleAlt;
    private AppCompatSeekBar exposureSeekBar;
    private ImageView latestImagePreview;
    private ImageView latestImagePreviewAlt;
    private ToggleButton flashToggle;
    private ToggleButton flashToggleAlt;
    private View captureButton;
    private View captureButtonAlt;
    private TextView zoomLabel;
    private TextView zoomTextPrimary;
    private TextView zoomTextSecondary;
    /**
     * Static, so one value is shared by all instances; it is read and written only through the
     * synchronized accessors below.
     */
    private static boolean connectionReady = false;

    /**
     * Holds the value posted on the next mic click and is inverted after posting. Starting from
     * true, the first click shows the mic-on icon and posts enabled=true, and the second shows
     * mic-off and posts false.
     */
    private boolean micEnabled = true;
    /**
     * Remembered so setControlsVisibility can bring back whichever zoom panel was open when its
     * control set becomes visible again.
     */
    private boolean zoomPanelOpen = false;
    private boolean mirrored = false;

    private ScaleGestureDetector scaleDetector = null;
    /**
     * Reset to 0 by resetZoom and written into the zoom texts; pinch zoom keeps its own factor in
     * ZoomListener.
     */
    private Integer zoomLevel = 0;

    /**
     * Both constructors bind views at once, so the layout must already be set, and both clear the
     * recording flag in AppConfig.
     */
    CameraControls(FragmentActivity host, CastMode type) {
        this.host = host;
        this.cameraType = type;
        bindViews();
        AppConfig.getInstance().setRecording(false);
    }

    CameraControls(FragmentActivity host, CastMode type, CameraCallback callback) {
        this.host = host;
        this.cameraType = type;
        this.cameraCallback = callback;
        bindViews();
        AppConfig.getInstance().setRecording(false);
    }

    void setRenderer(SurfaceViewRenderer renderer) {
        this.renderer = renderer;
    }

    public void setCameraType(CastMode cameraType) {
        this.cameraType = cameraType;
        Logger.d("camera setType "+ "mType= "+this.cameraType);
    }

    /**
     * The cast makes any capturer that is not a MyCameraVideoCapturer throw here. The seek bar's
     * progress goes straight to setAE, and the support checks run on the UI thread. The pinch
     * detector is built with the capturer's maximum zoom, so pinching does nothing until this
     * method has run.
     */
    void setCapturer(VideoCapturer capturer) {
        this.cameraCapturer = (MyCameraVideoCapturer) capturer;
        
        exposureSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (cameraCapturer != null) {
                        cameraCapturer.setAE(progress);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {}

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {}
            });
        host.runOnUiThread(this::updateSupportedControls);
        scaleDetector = new ScaleGestureDetector(host, new ZoomListener(cameraCapturer.getMaxZoom(host)));
    }

    /**
     * v1 applies to the primary set and v2 to the secondary set. A zoom panel shows only if
     * zoomPanelOpen is set and its own set is VISIBLE, and a settings panel only if its toggle is
     * checked; for example, v1=VISIBLE and v2=GONE with zoom open show zoomPanel and hide
     * zoomPanelAlt. The exposure slider ignores v1 and v2 and follows only the exposure toggles.
     */
    void setControlsVisibility(int v1, int v2) {
        primaryControlsBottom.setVisibility(v1);
        primaryControlsTop.setVisibility(v1);
        micIcon.setVisibility(v1);
        zoomPanel.setVisibility(zoomPanelOpen && v1 == View.VISIBLE ? View.VISIBLE : View.GONE);
        secondaryControlsTop.setVisibility(v2);
        secondaryControlsBottom.setVisibility(v2);
        zoomPanelAlt.setVisibility(zoomPanelOpen && v2 == View.VISIBLE ? View.VISIBLE : View.GONE);
        micIconAlt.setVisibility(v2);
        if (!exposureToggle.isChecked() && !exposureToggleAlt.isChecked()) {
            exposureSeekBar.setVisibility(View.GONE);
        } else {
            exposureSeekBar.setVisibility(View.VISIBLE);
        }
        settingsPanel.setVisibility(settingsToggle.isChecked() ? v1 : View.GONE);
        subSettingsPanel.setVisibility(subSettingsToggle.isChecked() ? v2 : View.GONE);
    }

    /**
     * Hides whatever fragment currently sits in R.id.content, then adds the new one with a
     * back-stack entry only if it is not yet added. A fragment that is already added is just shown
     * again, with no new entry.
     */
    public void showFragment(Fragment fragment) {
        FragmentManager fm = host.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment mediaFragment = fm.findFragmentById(R.id.content);
        if(mediaFragment != null) {
            ft.hide(mediaFragment);
        }
        if (!fragment.isAdded()) {
            ft.add(R.id.content, fragment);
            ft.addToBackStack(null);
        }
        ft.show(fragment).commit();
    }

    /**
     * Mirroring is chosen from the current type, which this method does not change, and the
     * callback receives that same type. Both switch buttons are disabled and re-enabled 1000 ms
     * later on the main looper, so taps during the switch are ignored.
     */
    public void switchCamera() {
        Logger.d("switchCamera type=%s", cameraType);
        switch (cameraType) {
            case WEB_RTC_CAMERA: renderer.setMirror(false); break;
            case WEB_RTC_CAMERA_FRONT: renderer.setMirror(true); break;
        }
        switchCameraButton.setEnabled(false);
        switchCameraButtonAlt.setEnabled(false);
        new Handler(Looper.getMainLooper()).postDelayed(this::reenableSwitchButtons, 1000);
        cameraCapturer.switchCamera(null);
        if (cameraCallback != null) {
            cameraCallback.onCameraTypeChanged(cameraType);
        }
    }

    public CastMode getCameraType() {
        Logger.d("camera getType "+ "mType= "+cameraType);
        return cameraType;
    }

    @Override
    @SuppressLint("NonConstantResourceId")
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.thumbnail_preview:
            case R.id.thumbnail_preview_alt:
                resetZoom();
                showFragment(new MediaGalleryFragment());
                break;
            case R.id.annotation_alt_button:
                Logger.d("top_camera");
                Logger.d("mCameraList: " + cameraList.size());
                cameraCallback.onTopCameraClicked();
                break;
            case R.id.back_button:
            case R.id.back_button_alt:
                if (cameraCallback != null) {
                    cameraCallback.onBackRequested();
                    break;
                }

                // With no callback, back is ignored until setConnectionReady(true) has been
                // called. After the activity handles back, AppConfig's camera type is reset to
                // WEB_RTC_CAMERA.
                if (!getConnectionReady()) {
                    Logger.e("ignore back because connection not ready");
                    break;
                }
                Logger.d("back");
                host.onBackPressed();
                AppConfig.getInstance().setCameraType(CastMode.WEB_RTC_CAMERA);
                break;
            case R.id.switch_camera_alt:
            case R.id.switch_camera_alt_landscape:
                // The external type is never switched. Otherwise WEB_RTC_CAMERA becomes
                // WEB_RTC_CAMERA_FRONT with mirroring on, and any other type becomes
                // WEB_RTC_CAMERA with mirroring off.
                if (cameraType == CastMode.WEB_RTC_CAMERA_EXTERNAL) {
                    break;
                }
                Logger.d("switch");
                cameraType = cameraType.equals(CastMode.WEB_RTC_CAMERA)
                        ? CastMode.WEB_RTC_CAMERA_FRONT
                        : CastMode.WEB_RTC_CAMERA;

                switch (cameraType) {
                    case WEB_RTC_CAMERA: renderer.setMirror(false); break;
                    case WEB_RTC_CAMERA_FRONT: renderer.setMirror(true); break;
                }
                // The new type is stored in AppConfig before the capturer switches, and the
                // buttons stay disabled for 1000 ms, as in switchCamera.
                AppConfig.getInstance().setCameraType(cameraType);
                switchCameraButton.setEnabled(false);
                switchCameraButtonAlt.setEnabled(false);
                new Handler(Looper.getMainLooper()).postDelayed(this::enableSwitchButtons, 1000);
                cameraCapturer.switchCamera(null);
                if (cameraCallback != null) {
                    cameraCallback.onCameraTypeChanged(cameraType);
                }
                break;
            case R.id.settings_button_alt:
            case R.id.settings_button_alt_landscape:
                toggleMirror();
                break;
            case R.id.capture_button:
            case R.id.capture_button_alt:
                Logger.d("capture");
                startCapture();
                break;
            case R.id.open_zoom_button_alt:
                // While a zoom panel is open both capture buttons stay disabled; only the
                // close-zoom buttons enable them again.
                zoomPanelOpen = true;
                zoomPanel.setVisibility(View.VISIBLE);
                captureButtonAlt.setEnabled(false);
                captureButton.setEnabled(false);
                break;
            case R.id.open_zoom_button_alt_landscape:
                zoomPanelOpen = true;
                zoomPanelAlt.setVisibility(View.VISIBLE);
                captureButtonAlt.setEnabled(false);
                captureButton.setEnabled(false);
                break;
            case R.id.close_zoom_button:
                // Closing zoom also unchecks both exposure toggles and hides the slider, so
                // exposure starts off the next time a control set is shown.
                zoomPanelOpen = false;
                captureButtonAlt.setEnabled(true);
                captureButton.setEnabled(true);
                zoomPanel.setVisibility(View.GONE);
                primaryControlsTop.setVisibility(View.VISIBLE);
                exposureSeekBar.setVisibility(View.GONE);
                exposureToggle.setChecked(false);
                exposureToggleAlt.setChecked(false);
                break;
            case R.id.close_zoom_button_landscape:
                zoomPanelOpen = false;
                captureButtonAlt.setEnabled(true);
                captureButton.setEnabled(true);
                zoomPanelAlt.setVisibility(View.GONE);
                secondaryControlsBottom.setVisibility(View.VISIBLE);
                exposureSeekBar.setVisibility(View.GONE);
                exposureToggle.setChecked(false);
                exposureToggleAlt.setChecked(false);
                break;
            case R.id.flash_button_landscape:
            case R.id.flash_button:
            case R.id.flash_button_alt:
                // A ToggleButton has already flipped its checked state when onClick runs, so
                // isChecked gives the new state; setFlashEnabled then copies it to the other
                // toggle and to the capturer.
                setFlashEnabled(flashToggle.isChecked());
                break;
            case R.id.flash_button_alt_landscape:
                setFlashEnabled(flashToggleAlt.isChecked());
                break;
            case R.id.exposure_toggle_button:
                setExposureControlsEnabled(exposureToggle.isChecked());
                break;
            case R.id.exposure_toggle_button_alt:
                setExposureControlsEnabled(exposureToggleAlt.isChecked());
                break;
            case R.id.mic_button_alt:
            case R.id.mic_button_alt_landscape:
            case R.id.pip_mic_button:
            case R.id.pip_mic_button_alt:
                // The current micEnabled value is shown and sent first and only then inverted, so
                // the event and the icons carry the same state.
                EventMessage profileOption = new EventMessage("enable_client_audio_track");
                Logger.d("mic = %s", micEnabled);
                updateMicIcons(micEnabled);
                profileOption.setEnabled(micEnabled);
                EventBus.getDefault().post(profileOption);
                micEnabled = !micEnabled;
                break;
            case R.id.settings_toggle_button:
                // The panel follows the toggle's new checked state.
                settingsPanel.setVisibility( settingsToggle.isChecked() ? View.VISIBLE : View.GONE);
                break;
            case R.id.pip_settings_toggle_button_alt:
                subSettingsPanel.setVisibility( subSettingsToggle.isChecked() ? View.VISIBLE : View.GONE);
                break;
        }
    }

    /**
     * The host's touch handling must call this for pinch zoom to work; it does nothing until
     * setCapturer has created the detector.
     */
    public void forwardTouchEvent(MotionEvent motionEvent) {
        if (scaleDetector != null) {
            scaleDetector.onTouchEvent(motionEvent);
        }
    }

    // region Private Methods
    private void setFlashEnabled(boolean enabled) {
        // Keeps both flash toggles in step with the value sent to the capturer.
        flashToggleAlt.setChecked(enabled);
        flashToggle.setChecked(enabled);
        cameraCapturer.setFlash(enabled);
    }

    public static synchronized void setConnectionReady(boolean ready) {
        connectionReady = ready;
    }

    public static synchronized boolean getConnectionReady() {
        return connectionReady;
    }

    /**
     * All four mic icons get the same drawable, and AppConfig's recording flag is set to the same
     * value.
     */
    private void updateMicIcons(boolean enabled) {
        int resId = enabled ? R.drawable.button_mic_on : R.drawable.button_mic_off;
        micIcon.setImageResource(resId);
        micIconAlt.setImageResource(resId);
        micIconOverlay.setImageResource(resId);
        micIconPreview.setImageResource(resId);
        AppConfig.getInstance().setRecording(enabled);
    }

    /**
     * The listener is added at scale 1f, so the bitmap has the full size of the rendered frame. It
     * is removed on the renderer's handler after 100 ms, so only a frame rendered within that
     * window can open the share dialog.
     */
    private void startCapture() {
        renderer.addFrameListener(frameListener, 1f);

        renderer.postDelayed(this::removeFrameListener, 100);
    }

    private void removeFrameListener() {
        renderer.removeFrameListener(frameListener);
    }

    /**
     * Both toggles get the same state, and the slider position is read back from the capturer's
     * current AE value so it starts where the camera is.
     */
    private void setExposureControlsEnabled(boolean enabled) {
        exposureToggle.setChecked(enabled);
        exposureToggleAlt.setChecked(enabled);
        exposureSeekBar.setVisibility(enabled ? View.VISIBLE : View.GONE);
        exposureSeekBar.setProgress(cameraCapturer.getAE());
    }

    /**
     * The write is synchronized and the text update is posted to the UI thread.
     */
    private synchronized void resetZoom() {
        zoomLevel = 0;
        if (host != null) {
            host.runOnUiThread(this::hideZoomText);
        }
    }

    private void hideZoomText() {
        zoomTextPrimary.setText(String.valueOf(zoomLevel));
        zoomTextPrimary.setVisibility(View.GONE);
        zoomTextSecondary.setText(String.valueOf(zoomLevel));
        zoomTextSecondary.setVisibility(View.GONE);
    }


    /**
     * 切換 Renderer 的 mirror 功能。
     *    mirror 會使畫面左右顛倒。
     */
    private void toggleMirror() {
        mirrored = !mirrored;
        renderer.setMirror(mirrored);
        renderer.invalidate();
    }

    /**
     * preScale(-1, 1) negates x, so createBitmap returns a new, horizontally flipped copy of the
     * same size without filtering; its density is then set to the default of 160 dpi.
     */
    private Bitmap mirrorBitmap(Bitmap src) {
        Matrix m = new Matrix();
        m.preScale(-1, 1);
        Bitmap dst = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), m, false);
        dst.setDensity(DisplayMetrics.DENSITY_DEFAULT);
        return dst;
    }

    /**
     * Re-enables both switch buttons after the 1000 ms delay posted by onClick.
     */
    private void enableSwitchButtons() {
        switchCameraButton.setEnabled(true);
        switchCameraButtonAlt.setEnabled(true);
    }

    /**
     * Does the same as enableSwitchButtons; switchCamera posts this one.
     */
    private void reenableSwitchButtons() {
        switchCameraButton.setEnabled(true);
        switchCameraButtonAlt.setEnabled(true);
    }

    /**
     * Both thumbnails load the same Uri, center-cropped, with the default picture as placeholder;
     * the Uri is null when no image was found.
     */
    private void loadLatestImagePreview() {
        Uri uri = getLatestImageUri();
        Glide.with(host).load(uri).placeholder(R.drawable.default_picture).centerCrop().into(latestImagePreview);
        Glide.with(host).load(uri).placeholder(R.drawable.default_picture).centerCrop().into(latestImagePreviewAlt);
    }

    /**
     * Each toggle is enabled only if the capturer reports support for that feature.
     */
    private void updateSupportedControls() {
        exposureToggle.setEnabled(cameraCapturer.isSupportAE(host));
        exposureToggleAlt.setEnabled(cameraCapturer.isSupportAE(host));
        flashToggle.setEnabled(cameraCapturer.isSupportFlash(host));
        flashToggleAlt.setEnabled(cameraCapturer.isSupportFlash(host));
    }

    /**
     * Lists a fixed subfolder of the public Downloads directory, sorts it newest first by
     * modification time and returns a FileProvider content Uri for the first .jpg, .jpeg or .png,
     * using the package name plus .fileProvider as authority. It returns null when the folder is
     * missing, listFiles yields null or nothing, or no name matches.
     */
    private Uri getLatestImageUri() {
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "InstaShare 2");
        if (!folder.exists() || !folder.isDirectory()) {
            Logger.d("Folder does not exist or is not a directory.");
            return null;
        }
        File[] files = folder.listFiles();
        if (files != null && files.length > 0) {
            // newest first
            Arrays.sort(files, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
            for (File file : files) {
                if (isImageFile(file)) {
                    return FileProvider.getUriForFile(host,
                            host.getPackageName() + ".fileProvider",
                            file);
                }
            }
        } else {
            Logger.d("No files found in the folder.");
        }
        return null;
    }

    private boolean isImageFile(File file) {
        // Lowercasing makes the extension check ignore case, so PHOTO.JPG matches.
        String name = file.getName().toLowerCase();
        return name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png");
    }

    /**
     * Runs from the constructor, so every id must exist in the host's current layout. It registers
     * this class as the click listener, loads the latest thumbnail, then hides the zoom openers
     * with GONE and sets the flash toggles, thumbnails, overlay mic icons and settings toggles to
     * INVISIBLE, which keeps their layout space.
     */
    private void bindViews() {
        // Containers
        primaryControlsTop = host.findViewById(R.id.panel_top);
        secondaryControlsTop = host.findViewById(R.id.panel_top_alt);
        secondaryControlsBottom = host.findViewById(R.id.panel_bottom_alt);
        primaryControlsBottom = host.findViewById(R.id.panel_bottom);
        topCameraButton = host.findViewById(R.id.annotation_alt_button);
        micIcon = host.findViewById(R.id.mic_button_alt);
        micIconAlt = host.findViewById(R.id.mic_button_alt_landscape);
        switchCameraButton = host.findViewById(R.id.switch_camera_alt);
        switchCameraButtonAlt = host.findViewById(R.id.switch_camera_alt_landscape);
        zoomPanel = host.findViewById(R.id.zoom_controls_panel);
        zoomPanelAlt = host.findViewById(R.id.zoom_controls_panel_alt);
        exposureToggle = host.findViewById(R.id.exposure_toggle_button);
        exposureToggleAlt = host.findViewById(R.id.exposure_toggle_button_alt);
        exposureSeekBar = host.findViewById(R.id.exposure_slider);
        flashToggle = host.findViewById(R.id.flash_button);
        flashToggleAlt =  host.findViewById(R.id.flash_button_alt_landscape);
        settingsToggle = host.findViewById(R.id.settings_toggle_button);
        subSettingsToggle = host.findViewById(R.id.pip_settings_toggle_button_alt);
        micIconPreview = host.findViewById(R.id.pip_mic_button);
        micIconOverlay = host.findViewById(R.id.pip_mic_button_alt);
        settingsPanel = host.findViewById(R.id.start_pip_button);
        subSettingsPanel = host.findViewById(R.id.pip_settings_panel);

        captureButton = host.findViewById(R.id.capture_button);
        captureButtonAlt = host.findViewById(R.id.capture_button_alt);
        // Zoom
        zoomLabel = host.findViewById(R.id.zoom_level_text);
        zoomTextSecondary = host.findViewById(R.id.zoom_level_text_alt_landscape);
        zoomTextPrimary = host.findViewById(R.id.zoom_level_text_alt);
        // Thumbnails
        latestImagePreview = host.findViewById(R.id.thumbnail_preview);
        latestImagePreviewAlt = host.findViewById(R.id.thumbnail_preview_alt);

        // Listeners
        latestImagePreview.setOnClickListener(this);
        latestImagePreviewAlt.setOnClickListener(this);
        flashToggle.setOnClickListener(this);
        flashToggleAlt.setOnClickListener(this);
        micIconPreview.setOnClickListener(this);
        micIconOverlay.setOnClickListener(this);
        exposureToggle.setOnClickListener(this);
        exposureToggleAlt.setOnClickListener(this);
        settingsToggle.setOnClickListener(this);
        subSettingsToggle.setOnClickListener(this);
        captureButton.setOnClickListener(this);
        captureButtonAlt.setOnClickListener(this);
        micIcon.setOnClickListener(this);
        micIconAlt.setOnClickListener(this);
        switchCameraButton.setOnClickListener(this);
        switchCameraButtonAlt.setOnClickListener(this);
        topCameraButton.setOnClickListener(this);
        host.findViewById(R.id.settings_button_alt).setOnClickListener(this);
        host.findViewById(R.id.settings_button_alt_landscape).setOnClickListener(this);
        host.findViewById(R.id.open_zoom_button_alt).setOnClickListener(this);
        host.findViewById(R.id.open_zoom_button_alt_landscape).setOnClickListener(this);
        host.findViewById(R.id.switch_camera_alt_landscape).setOnClickListener(this);
        host.findViewById(R.id.back_button_alt).setOnClickListener(this);
        host.findViewById(R.id.back_button).setOnClickListener(this);
        host.findViewById(R.id.close_zoom_button).setOnClickListener(this);
        host.findViewById(R.id.close_zoom_button_landscape).setOnClickListener(this);
        host.findViewById(R.id.settings_button_alt).setOnClickListener(this);
        host.findViewById(R.id.settings_button_alt_landscape).setOnClickListener(this);

        // Initial Setup
        loadLatestImagePreview();
        host.findViewById(R.id.open_zoom_button_alt).setVisibility(View.GONE);
        host.findViewById(R.id.open_zoom_button_alt_landscape).setVisibility(View.GONE);
        flashToggleAlt.setVisibility(View.INVISIBLE);
        flashToggle.setVisibility(View.INVISIBLE);
        latestImagePreview.setVisibility(View.INVISIBLE);
        latestImagePreviewAlt.setVisibility(View.INVISIBLE);
        micIconOverlay.setVisibility(View.INVISIBLE);
        micIconPreview.setVisibility(View.INVISIBLE);
        subSettingsToggle.setVisibility(View.INVISIBLE);
        settingsToggle.setVisibility(View.INVISIBLE);
        host.findViewById(R.id.profile_alternate_button_alt_landscape).setVisibility(View.VISIBLE);
    }

    /**
     * Keeps a running zoom factor across pinch gestures, clamped between 1.0 and maxZoom. On every
     * scale event it pushes the factor to the capturer, shows it in zoomLabel and hides the label
     * 3 seconds after the last change.
     */
    public class ZoomListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        private float zoomFactor = 1.0f;
        private final float maxZoom;

        private Timer hideTimer;
        private TimerTask hideTask;

        ZoomListener(float maxZoom) {
            this.maxZoom = maxZoom;
        }

        /**
         * Stops any pending hide so a new scale event can restart the countdown.
         */
        private void cancelHideTimer() {
            if (hideTimer != null) {
                hideTimer.cancel();
                hideTimer = null;
            }

            if (hideTask != null) {
                hideTask.cancel();
                hideTask = null;
            }
        }

        /**
         * A new Timer is made each time because a cancelled Timer cannot schedule again. The task
         * runs on the Timer's own thread, so hiding the label is posted back to the UI thread.
         */
        private void scheduleHideTimer() {
            hideTimer = new Timer();
            hideTask = new TimerTask() {
                @Override
                public void run() {
                    hideZoomLabelOnUiThread();
                }
            };
            hideTimer.schedule(hideTask, 3000);
        }

        private void hideZoomLabelOnUiThread() {
            if (host != null) {
                host.runOnUiThread(this::hideZoomLabel);
            }
        }

        private void hideZoomLabel() {
            zoomLabel.setVisibility(View.GONE);
        }


        private void showZoomLevel(float newZoomFactor) {
            // One decimal in the default locale; for example, a factor of 1.25 shows as 1.3x.
            zoomLabel.setText(String.format(Locale.getDefault(),"%.1fx",newZoomFactor));
            if (zoomLabel.getVisibility() != View.VISIBLE) {
                zoomLabel.setVisibility(View.VISIBLE);
            }
        }

        private void showZoomLevelOnUiThread(float newZoomFactor) {
            if (host != null) {
                host.runOnUiThread(() -> showZoomLevel(newZoomFactor));
            }
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Because onScale returns true, getScaleFactor is relative to the previous event, so
            // multiplying it in gives the cumulative zoom.
            float scale = detector.getScaleFactor();
            zoomFactor *= scale;
            // Clamp example: from 1.0 a pinch-in of 0.8 gives 0.8, which is raised back to 1.0; if
            // maxZoom were 4.0, 3.5 × 1.2 = 4.2 would be cut to 4.0.
            zoomFactor = Math.max(1.0f, Math.min(zoomFactor, maxZoom));
            if (cameraCapturer != null) {
                cameraCapturer.setZoomLevel(zoomFactor);
            }
            showZoomLevelOnUiThread(zoomFactor);
            // Each scale event restarts the 3000 ms countdown, so the label stays visible while
            // the pinch goes on.
            cancelHideTimer();
            scheduleHideTimer();
            return true;
        }

    }
    // endregion

}
