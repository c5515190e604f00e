/*
 * Holds settings and session state for casting in one object shared through getInstance, which
 * creates it on the first call. init runs once at startup: it stores the context and reads the
 * device id, model, stored name and real screen metrics. After that, other classes set and read
 * the session flags, permissions and reconnect values; ConnectionManager in particular copies a
 * client's permissions in through setPermissions. A cast request and a transfer action are never
 * both kept after either setter runs. reset, resetReconnect and clearSession each return a group
 * of fields to its starting values, and reset also empties ConnectionManager's client list.
 */
package app.cast;

import android.content.Context;
import android.content.res.Configuration;
import android.media.MediaDrm;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.brarovex.qshare.MyApplication;
import com.brarovex.qshare.R;
import com.brarovex.qshare.bean.cast.CastRequest;
import com.brarovex.qshare.bean.transfer.TransferAction;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.UUID;

import app.common.PrefsStore;
import logging.Logger;

public class AppConfig {
    private static AppConfig instance = null;

    /**
     * toHex indexes this with a nibble value from 0 to 15, which gives uppercase hex digits.
     */
    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Null until init stores it; setDeviceName and getAppVersion both read it.
     */
    private Context context;
    private String model;
    private String deviceName;
    private int displayWidth;
    private int displayHeight;
    private int displayDpi;
    private float density;
    private final String platform = "android";
    private boolean isHost = false;
    private boolean doNotDisturb = false;
    private boolean annotationEnabled;
    private boolean touchEnabled;
    private boolean paused = false;
    private boolean cameraEnabled;
    private boolean authorized = false;
    private String clientIp;
    /**
     * reconnectType, reconnectDoNotDisturb and cameraType form the reconnect settings;
     * resetReconnect puts back these initial values (0, false, WEB_RTC_CAMERA), while reset leaves
     * them alone.
     */
    private int reconnectType = 0;
    private CastMode cameraType = CastMode.WEB_RTC_CAMERA;
    private int display = 0;
    private boolean reconnectDoNotDisturb = false;
    private boolean chromebook;
    private boolean recording = false;
    private boolean mirroring = false;
    private boolean transferring = false;
    private boolean downloading = false;
    /**
     * reset reads this without changing it; only setState assigns it.
     */
    private SessionState state = SessionState.NONE;
    /**
     * After setTransferAction or setCastRequest at most one of transferAction and castRequest is
     * non-null, since each setter clears the other.
     */
    private TransferAction transferAction = null;
    private CastRequest castRequest = null;
    private boolean castStarted = false;
    private boolean keepAlive = false;
    /**
     * init fills this from getDrmDeviceId, and isSameClient compares against it when the caller
     * supplies a uid.
     */
    private String uid = null;
    private boolean largeScreen = false;
    private String extraInfo = "";
    private boolean authRequired = false;


    public AppConfig() {

    }

    /**
     * Masks screenLayout down to its size class. The size constants rise from small through normal
     * and large to xlarge, so the >= test accepts both large and xlarge screens.
     */
    public static boolean checkLargeScreen(Context context) {
        return (context.getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Bytes to hex string implementation
     *
     * @param bytes data to be converted
     * @return encoded string
     */
    public static String toHex(byte[] bytes) {
        // Two characters per byte, so a 32-byte SHA-256 digest becomes 64 characters.
        char[] chars = new char[2 * bytes.length];
        for (int i = 0; i < bytes.length; ++i) {
            // Masking with 0xFF first turns the signed byte into 0 to 255, so the unsigned shift
            // yields the high nibble 0 to 15. For example byte 0xA7 (-89) gives index 10 here and
            // 7 on the next line, producing "A7".
            chars[2 * i] = HEX_DIGITS[(bytes[i] & 0xFF) >>> 4];
            chars[2 * i + 1] = HEX_DIGITS[bytes[i] & 0x0F];
        }
        return new String(chars);
    }

    public static AppConfig getInstance() {
        if (instance == null) {
            instance = new AppConfig();
        }
        return instance;
    }

    /**
     * Derives a device id by hashing the MediaDrm device-unique-id property with SHA-256 and
     * hex-encoding it, which gives 64 uppercase hex characters that repeat on every call on the
     * same device. If any step throws, a random UUID string is returned instead, and that id then
     * differs from call to call.
     */
    public static String getDrmDeviceId() {
        UUID WIDEVINE_UUID = new UUID(-0x121074568629b532L, -0x5c37d8232ae2de13L);
        String wvId;
        MediaDrm wvDrm = null;
        try {
            wvDrm = new MediaDrm(WIDEVINE_UUID);
            byte[] wvDeviceId = wvDrm.getPropertyByteArray(MediaDrm.PROPERTY_DEVICE_UNIQUE_ID);
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(wvDeviceId);
            byte[] sha256 = digest.digest();
            wvId = toHex(sha256);
        } catch (Exception e) {
            wvId = String.valueOf(UUID.randomUUID());
            Logger.e("getWidevineId is not available %s", e.getMessage());
        } finally {
            // Runs on success and on failure alike, and releases the MediaDrm only when its
            // constructor got as far as creating it.
            if (wvDrm != null) {
                if (android.os.Build.VERSION.SDK_INT >= 28) {
                    wvDrm.release();
                } else {
                    wvDrm.release();
                }
            }
        }
        return wvId;
    }

    public boolean isCastStarted() {
        return castStarted;
    }

    /**
     * With a uid, only the uid that init stored is compared. Without one, the IP is compared with
     * clientIp, which ConnectionManager.setHostInfo sets; clientIp must be set before that
     * comparison because it is dereferenced.
     */
    public boolean isSameClient(String clientIp, String uid) {
        if (uid == null) {
            return this.clientIp.equals(clientIp);
        } else {
            return uid.equals(this.uid);
        }
    }

    public boolean isRecording() {
        return recording;
    }

    public boolean isDownloading() {
        return downloading;
    }

    public boolean isTransferring() {
        return transferring;
    }

    public boolean isMirroring() {
        return mirroring;
    }

    public boolean isScreenLarge() {
        return largeScreen;
    }

    public boolean isTouchEnabled() {
        return touchEnabled;
    }

    /**
     * Clears the per-session flags and permissions, but leaves recording, mirroring, transferring,
     * downloading, the reconnect settings and state as they are.
     */
    public void reset() {
        castStarted = false;
        isHost = false;
        doNotDisturb = false;
        annotationEnabled = false;
        touchEnabled = false;
        cameraEnabled = false;
        paused = false;
        // With null, setClientList drops the list without applying any permissions.
        ConnectionManager.getInstance().setClientList(null);
        // reset leaves state as it is, so the host_die toast appears whenever reset runs while the
        // state is START.
        if (getState().equals(AppConfig.SessionState.START)) {
            MyApplication.showToast(MyApplication.getContext().getString(R.string.host_die));
        }
        Logger.d("reset all");
    }

    public void resetReconnect() {
        Logger.d("reset reconnect status");
        reconnectType = 0;
        reconnectDoNotDisturb = false;
        cameraType = CastMode.WEB_RTC_CAMERA;
    }

    public void setKeepAlive(boolean keep) {
        keepAlive = keep;
    }

    public void setCameraType(CastMode mode) {
        cameraType = mode;
        Logger.d("setCameraOrientation = %s", mode);
    }

    /**
     * Storing a cast request discards any transfer action, so the two are never kept together.
     */
    public void setCastRequest(CastRequest request) {
        this.castRequest = request;
        transferAction = null;
    }

    public void setDisplay(int display) {
        this.display = display;
        Logger.d("setDisplay = %s", display);
    }

    public void setDoNotDisturb(boolean on) {
        doNotDisturb = on;
    }

    /**
     * Discards any cast request, so passing null clears both.
     */
    public void setTransferAction(TransferAction action) {
        this.transferAction = action;
        castRequest = null;
    }

    public void setClientIp(String ip) {
        Logger.d("client ip: %s", ip);
        this.clientIp = ip;
    }

    public void setAuthorized(boolean authorized) {
        this.authorized = authorized;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public void setIsHost(boolean host) {
        Logger.d("setIsHost = %s", host);
        isHost = host;
    }

    public void setRecording(boolean recording) {
        this.recording = recording;
    }

    public void setCastStarted(boolean started) {
        castStarted = started;
    }

    /**
     * The name is persisted through PrefsStore with the context from init, so init must come
     * first.
     */
    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
        PrefsStore.setDeviceName(context, deviceName);
    }

    public void setTransferring(boolean transferring) {
        this.transferring = transferring;
    }

    /**
     * ConnectionManager.applyClientFlags calls this and passes the client entry's visible flag as
     * camera.
     */
    public void setPermissions(boolean annotation, boolean touch, boolean camera) {
        annotationEnabled = annotation;
        touchEnabled = touch;
        cameraEnabled = camera;
    }

    public void setReconnectDoNotDisturb(boolean reconnectDoNotDisturb) {
        this.reconnectDoNotDisturb = reconnectDoNotDisturb;
        Logger.d("set reconnect DoNotDisturb = %s", reconnectDoNotDisturb);
    }

    public String getModel() {
        return model;
    }

    public void setReconnectType(int reconnectType) {
        this.reconnectType = reconnectType;
        Logger.d("set reconnect type = %s", reconnectType);
    }

    public CastMode getCameraType() {
        Logger.d("getCameraOrientation = %s", cameraType);
        return cameraType;
    }

    public void setState(SessionState state) {
        this.state = state;
    }

    public CastRequest getCastRequest() {
        return castRequest;
    }

    public void setDownloading(boolean downloading) {
        this.downloading = downloading;
    }

    public float getDensity() {
        return density;
    }

    public void setMirroring(boolean mirroring) {
        this.mirroring = mirroring;
    }

    public int getDisplay() {
        Logger.d("getDisplay = %s", display);
        return display;
    }

    public void setExtraInfo(String extraInfo) {
        this.extraInfo = extraInfo;
    }

    public int getDisplayHeight() {
        return displayHeight;
    }

    public TransferAction getTransferAction() {
        return transferAction;
    }

    public String getClientIp() {
        return clientIp;
    }

    public int getPlatformId(String osType) {
        if (osType.equals("windows")) {
            return 9;
        }
        return 9;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getPlatform() {
        return platform;
    }

    public boolean isReconnectDoNotDisturb() {
        Logger.d("get reconnect DoNotDisturb = %s", reconnectDoNotDisturb);
        return reconnectDoNotDisturb;
    }

    public int getReconnectType() {
        Logger.d("get reconnect type = %s", reconnectType);
        return reconnectType;
    }

    public SessionState getState() {
        return state;
    }

    public String getUid() {
        return uid;
    }

    public int getDisplayWidth() {
        return displayWidth;
    }

    public int getDisplayDpi() {
        return displayDpi;
    }

    public void init(Context context) {
        this.context = context;
        // If the DRM lookup fails, uid becomes a random UUID, so a match by uid in isSameClient
        // only holds for this run.
        uid = getDrmDeviceId();
        model = Build.MODEL;
        deviceName = PrefsStore.getDeviceName(context, model);


        // get screen size
        DisplayMetrics screen = new DisplayMetrics();
        WindowManager windowManager =
                (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // getRealMetrics reports the full display, including the areas that system bars take, so
        // width and height are the panel's pixels in the current orientation.
        windowManager.getDefaultDisplay().getRealMetrics(screen);
        displayWidth = screen.widthPixels;
        displayHeight = screen.heightPixels;
        displayDpi = screen.densityDpi;
        density = screen.density;
        // True when the package manager reports that system feature; getDeviceType checks it
        // before the screen size.
        chromebook = context.getPackageManager().
                hasSystemFeature("org.chromium.arc.device_management");
        largeScreen = checkLargeScreen(context);

        Logger.d("name         : %s", deviceName);
        Logger.d("build model  : %s", model);
        Logger.d("os           : %s %s", platform, Build.VERSION.RELEASE);
        Logger.d("sdk          : %s", Build.VERSION.SDK_INT);
        Logger.d("width pixels : %d", displayWidth);
        Logger.d("height pixels: %d", displayHeight);
        Logger.d("dpi          : %d", displayDpi);
        Logger.d("density      : %f", density);
        Logger.d("hardware     : %s", Build.HARDWARE);
        Logger.d("BOARD        : %s", Build.BOARD);
        Logger.d("CPU_ABI      : %s", Arrays.toString(Build.SUPPORTED_ABIS));
        Logger.d("chromebook   : %s", Boolean.toString(chromebook));
        Logger.d("uid          : %s", uid);
    }

    public boolean isAnnotationEnabled() {
        return annotationEnabled;
    }

    public boolean isKeepAlive() {
        return keepAlive;
    }

    public boolean isAuthorized() {
        return authorized;
    }

    public boolean isPaused() {
        return paused;
    }

    public boolean isDoNotDisturb() {
        return doNotDisturb;
    }

    public boolean isHost() {
        Logger.d("isHost = %s", isHost);
        return isHost;
    }

    /**
     * Clears the whole session: the per-session flags (reset), the reconnect settings and a
     * pending host request.
     */
    public void clearSession() {
        reset();
        resetReconnect();
        // setTransferAction(null) also clears castRequest, so both pending actions are gone
        // afterwards.
        setTransferAction(null);
    }

    /**
     * Leaves the host role on this device: the host flag and a pending host request are cleared.
     */
    public void leaveHost() {
        // Unlike setTransferAction(null), this leaves castRequest as it is.
        setIsHost(false);
        transferAction = null;
    }

    /**
     * Only these two flags; recording and downloading keep their values.
     */
    public void resetMirrorState() {
        mirroring = false;
        transferring = false;
    }

    public void setAuthRequired(boolean authRequired) {
        this.authRequired = authRequired;
        Logger.d("set auth required = %s", authRequired);
    }

    /**
     * The version name of this app, or "" when the package manager does not know it.
     */
    public String getAppVersion() {
        // Any exception, including one from a context that init has not yet set, lands in the
        // catch and yields the empty string.
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            Logger.e("getAppVersion error: %s", e.getMessage());
            return "";
        }
    }

    public String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public String getManufacturer() {
        return Build.MANUFACTURER;
    }

    /**
     * "chromebook", "tablet" (large screen) or "phone".
     */
    public String getDeviceType() {
        // The Chromebook check comes first, so a large-screen Chromebook still reports chromebook.
        return chromebook ? "chromebook" : largeScreen ? "tablet" : "phone";
    }

    /**
     * NONE is the starting value; reset shows its toast only in START.
     */
    public enum SessionState {
        NONE, START, DOWNLOADING
    }
}
