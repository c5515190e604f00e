package app.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

import app.model.NetworkItem;

/**
 * The app's SharedPreferences. Each value has one key, read and written by one getter/setter pair.
 */
public class PrefsStore {
    private static final String PREFS_NAME = "qshare_prefs";
    private static final String KEY_DEVICE_NAME = "device_name";
    private static final String KEY_PAIRING_CODES = "pairing_codes";
    private static final String KEY_FAVORITE_HOSTS = "favorite_hosts";
    private static final String KEY_OTA_VERSION = "ota_version";
    private static final String KEY_SHOW_EXPEND_TUTORIAL = "show_expend_tutorial";
    private static final String KEY_SHOW_SEARCH_TUTORIAL = "show_search_tutorial";
    private static final String KEY_SHOW_HOST_TUTORIAL = "show_host_tutorial";
    private static final String KEY_LAST_CAMERA = "last_camera";
    private static final String KEY_LAST_VOLUME = "last_volume";
    private static final String KEY_REFRESH_INTENT = "refresh_intent";
    private static final String KEY_REFRESH_UID = "refresh_uid";
    private static final String KEY_BROADCAST_ADDRESS = "broadcast_address";
    private static final String KEY_PAYLOAD_KEY = "payload_key";
    private static final String KEY_SERVICES_URL = "services_url";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static String getDeviceName(Context context, String defaultValue) {
        return prefs(context).getString(KEY_DEVICE_NAME, defaultValue);
    }

    public static void setDeviceName(Context context, String deviceName) {
        prefs(context).edit().putString(KEY_DEVICE_NAME, deviceName).apply();
    }

    /**
     * The recent pairing codes, newest first, stored as one JSON array.
     */
    public static ArrayList<String> getPairingCodes(Context context) {
        String json = prefs(context).getString(KEY_PAIRING_CODES, null);
        ArrayList<String> codes = json == null ? null
                : new Gson().fromJson(json, new TypeToken<ArrayList<String>>() { }.getType());
        return codes == null ? new ArrayList<>() : codes;
    }

    public static void savePairingCodes(Context context, ArrayList<String> codes) {
        prefs(context).edit().putString(KEY_PAIRING_CODES, new Gson().toJson(codes)).apply();
    }

    /**
     * The hosts marked as favourite, stored as one JSON array; empty when none was stored.
     */
    public static ArrayList<NetworkItem> getFavoriteHosts(Context context) {
        String json = prefs(context).getString(KEY_FAVORITE_HOSTS, null);
        ArrayList<NetworkItem> hosts = json == null ? null
                : new Gson().fromJson(json, new TypeToken<ArrayList<NetworkItem>>() { }.getType());
        return hosts == null ? new ArrayList<>() : hosts;
    }

    public static String getOtaVersion(Context context, String defaultValue) {
        return prefs(context).getString(KEY_OTA_VERSION, defaultValue);
    }

    public static void setOtaVersion(Context context, String version) {
        prefs(context).edit().putString(KEY_OTA_VERSION, version).apply();
    }

    public static boolean getShowExpendTutorial(Context context, boolean defaultValue) {
        return prefs(context).getBoolean(KEY_SHOW_EXPEND_TUTORIAL, defaultValue);
    }

    public static void setShowExpendTutorial(Context context, boolean show) {
        prefs(context).edit().putBoolean(KEY_SHOW_EXPEND_TUTORIAL, show).apply();
    }

    public static boolean getShowSearchTutorial(Context context, boolean defaultValue) {
        return prefs(context).getBoolean(KEY_SHOW_SEARCH_TUTORIAL, defaultValue);
    }

    public static void setShowSearchTutorial(Context context, boolean show) {
        prefs(context).edit().putBoolean(KEY_SHOW_SEARCH_TUTORIAL, show).apply();
    }

    public static boolean getShowHostTutorial(Context context, boolean defaultValue) {
        return prefs(context).getBoolean(KEY_SHOW_HOST_TUTORIAL, defaultValue);
    }

    public static void setShowHostTutorial(Context context, boolean show) {
        prefs(context).edit().putBoolean(KEY_SHOW_HOST_TUTORIAL, show).apply();
    }

    /**
     * The device id of the camera used last; -1 means the internal back camera.
     */
    public static int getLastCamera(Context context, int defaultValue) {
        return prefs(context).getInt(KEY_LAST_CAMERA, defaultValue);
    }

    public static void setLastCamera(Context context, int deviceId) {
        prefs(context).edit().putInt(KEY_LAST_CAMERA, deviceId).apply();
    }

    public static int getLastVolume(Context context, int defaultValue) {
        return prefs(context).getInt(KEY_LAST_VOLUME, defaultValue);
    }

    public static void setLastVolume(Context context, int volume) {
        prefs(context).edit().putInt(KEY_LAST_VOLUME, volume).apply();
    }

    public static boolean shouldRefreshIntent(Context context, boolean defaultValue) {
        return prefs(context).getBoolean(KEY_REFRESH_INTENT, defaultValue);
    }

    /**
     * The key that CryptoUtil decrypts the receiver's payloads with.
     */
    public static String getPayloadKey(Context context, String defaultValue) {
        return prefs(context).getString(KEY_PAYLOAD_KEY, defaultValue);
    }

    /**
     * An outside server's URL (update list, country lookup, log upload) as the code names it, or,
     * when the setting "services_url" (for example "http://127.0.0.1:8000") is set, the same path
     * and query on that server.
     */
    public static String serviceUrl(Context context, String url) {
        String base = prefs(context).getString(KEY_SERVICES_URL, null);
        return base == null ? url : url.replaceFirst("^https?://[^/]+", base);
    }

    /**
     * The address that UdpBroadcaster sends its search requests to.
     */
    public static String getBroadcastAddress(Context context, String defaultValue) {
        return prefs(context).getString(KEY_BROADCAST_ADDRESS, defaultValue);
    }

    /**
     * Records whether HomeActivity must refresh its intent, with the uid of the host it is for.
     */
    public static void setRefreshIntent(Context context, boolean refresh, String uid) {
        prefs(context).edit().putBoolean(KEY_REFRESH_INTENT, refresh).putString(KEY_REFRESH_UID, uid).apply();
    }
}
