/*
 * Static helpers shared across the app. The main jobs are saving images into a folder under the
 * public Downloads directory, turning an IPv4 address into a short letter-and-digit code and back,
 * comparing the client version with the host's, and uploading logs. The log path runs in a fixed
 * order: uploadLogs captures logcat to a file, zipFile packs it, requestLogUploadUrl asks a signed
 * endpoint (postSigned, post, doPost) for a target URL, and putFile PUTs the zip there. The image
 * helpers share appDir and call ensureAppDir before writing. The nested classes are plain holders;
 * MediaItem and ShareInfo can be passed through a Parcel.
 */
package app.common;

import app.cast.AppConfig;
import app.cast.ConnectionManager;
import app.cast.EventMessage;
import app.cast.SocketClient;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Base64;
import android.view.WindowManager;

import com.brarovex.qshare.MyApplication;
import com.brarovex.qshare.R;
import com.brarovex.qshare.client.search.SearchActivity;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

import logging.Logger;
import org.greenrobot.eventbus.EventBus;

public class ShareUtils {

    /**
     * Resolved once, when the class loads, from the device's public Downloads directory.
     */
    private static final String downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
    /**
     * Target folder for saved bitmaps and downloaded screenshots; ensureAppDir creates it on
     * demand.
     */
    private static final String appDir = downloadDir + File.separator + "InstaShare 2";

    /**
     * The name of the app's own folder, which the shared-in zips also use under the app's files.
     */
    public static String getAppFolderName() {
        return new File(appDir).getName();
    }

    /**
     * compareVersion calls exactly one of these methods for each comparison.
     */
    public interface VersionCallback {
        void onOlder();

        void onNewer();

        void onSame();
    }

    /**
     * A named list of media items; the list is kept as passed, not copied.
     */
    public static class MediaGroup {
        private String name;
        private ArrayList<MediaItem> items;

        public MediaGroup(String name, ArrayList<MediaItem> items) {
            this.name = name;
            this.items = items;
        }

        /**
         * Needs at least one item: an empty list makes get(0) throw IndexOutOfBoundsException.
         */
        public File getFirstFile() {
            return items.get(0).getFile();
        }

        public ArrayList<MediaItem> getItems() {
            return items;
        }

        public String getName() {
            return name;
        }

        public int getCount() {
            return items.size();
        }
    }

    /**
     * Holds one media entry; each constructor fills a different subset of fields and leaves the
     * rest at their defaults, with shared false unless passed in.
     */
    public static class MediaItem implements Parcelable {
        private File file;
        private int mediaType, id;
        private String displayName;
        private long duration;
        private String title;
        private int width, height;
        private boolean shared;
        private ArrayList<Uri> uris;
        private Bitmap thumbnail;

        public MediaItem(File file, int mediaType, int id) {
            this.file = file;
            this.mediaType = mediaType;
            this.id = id;
            shared = false;
        }

        public MediaItem(File file, int mediaType, String displayName, String title) {
            this.file = file;
            this.mediaType = mediaType;
            this.displayName = displayName;
            this.title = title;
            shared = false;
        }

        public MediaItem(File file, int mediaType, int id, String title) {
            this.file = file;
            this.mediaType = mediaType;
            this.id = id;
            this.title = title;
            shared = false;
        }

        public MediaItem(File file, int mediaType, int id, String title, String displayName, boolean shared) {
            this.file = file;
            this.mediaType = mediaType;
            this.id = id;
            this.title = title;
            this.displayName = displayName;
            this.shared = shared;
        }

        public MediaItem(File file, int mediaType, int id, String title, ArrayList<Uri> uris, boolean shared) {
            this.file = file;
            this.mediaType = mediaType;
            this.id = id;
            this.title = title;
            this.uris = uris;
            this.shared = shared;
        }

        public MediaItem(File file, int mediaType, int id, long duration, int width, int height, String title) {
            this(file, mediaType, id);
            this.duration = duration;
            this.width = width;
            this.height = height;
            this.title = title;
            shared = false;
        }

        /**
         * With no title given, the creation time in milliseconds becomes the title, such as
         * "1700000000000".
         */
        public MediaItem(File file, int mediaType, int id, Bitmap thumbnail) {
            this(file, mediaType, id);
            this.thumbnail = thumbnail;
            this.title = String.valueOf(System.currentTimeMillis());
            shared = false;
        }

        /**
         * Only mediaType and id are read back. Every other field keeps its default.
         */
        protected MediaItem(Parcel in) {
            mediaType = in.readInt();
            id = in.readInt();
            shared = false;
        }

        /**
         * Writes mediaType then id, the same order the Parcel constructor reads them back;
         * changing one side without the other mixes the two values.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(mediaType);
            dest.writeInt(id);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<MediaItem> CREATOR = new Creator<MediaItem>() {
            @Override
            public MediaItem createFromParcel(Parcel in) {
                return new MediaItem(in);
            }

            @Override
            public MediaItem[] newArray(int size) {
                return new MediaItem[size];
            }
        };

        public long getDuration() {
            return duration;
        }

        public File getFile() {
            return file;
        }

        public String getDisplayName() {
            return displayName;
        }

        public int getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        public int getMediaType() {
            return mediaType;
        }

        public ArrayList<Uri> getUris() {
            return uris;
        }

        public boolean isShared() {
            return shared;
        }

        public void setTitle(String title) {
            this.title = title;
        }
    }

    /**
     * Immutable description of a share target; the icon is carried as a String.
     */
    public static class ShareInfo implements Parcelable {
        private final String icon, appName, packageName, className;

        public ShareInfo(String icon, String appName, String packageName, String className) {
            this.icon = icon;
            this.appName = appName;
            this.packageName = packageName;
            this.className = className;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * The order here must match the four readString calls in CREATOR.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(icon);
            dest.writeString(appName);
            dest.writeString(packageName);
            dest.writeString(className);
        }

        public static final Creator<ShareInfo> CREATOR = new Creator<ShareInfo>() {
            @Override
            public ShareInfo createFromParcel(Parcel in) {
                // Java evaluates arguments left to right, so the four reads line up with icon,
                // appName, packageName and className as written.
                return new ShareInfo(in.readString(), in.readString(), in.readString(), in.readString());
            }

            @Override
            public ShareInfo[] newArray(int size) {
                return new ShareInfo[size];
            }
        };

        public String getAppName() {
            return appName;
        }

        public String getClassName() {
            return className;
        }

        public String getIcon() {
            return icon;
        }

        public String getPackageName() {
            return packageName;
        }

    }

    /**
     * Adds logging around doPost; the response body comes back as text.
     */
    public static String post(String urlPath, Map<String, String> headers, Map<String, String> params) throws IOException {
        Logger.d("postURL.url = " + urlPath);
        try {
            return doPost(urlPath, headers, params);
        } catch (Exception e) {
            Logger.e("postURL error: urlPath =" + urlPath, e);
            throw e;
        }
    }

    /**
     * Writes the bitmap as a JPEG into appDir, then asks the media scanner to index it; listener
     * is called when the scan ends. Nothing is written if the folder can't be made, and I/O errors
     * are only logged.
     */
    public static void saveBitmap(Context context, Bitmap bitmap, MediaScannerConnection.OnScanCompletedListener listener) {
        if (!ensureAppDir())
            return;
        String path = appDir + File.separator + "InstaShare2_" + System.currentTimeMillis() + ".jpg";
        Logger.d("save path: %s", path);
        FileOutputStream out = null;
        try {
            File file = new File(path);
            out = new FileOutputStream(file);
            // Quality 100 is the highest JPEG setting.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            // flush and then sync force the bytes to disk before the scan, so the scanner reads
            // the whole file and not a partial one.
            out.getFD().sync();
            MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()},
                    new String[]{"image/jpeg"}, listener);
        } catch (IOException e) {
            Logger.e("save file error%s", e.getMessage());
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    Logger.e("close FileOutputStream error %s", e.getMessage());
                }
            }
        }
    }

    /**
     * The logcat file goes in a Log folder under dir, but the zip goes under the app's files
     * directory, because zipFile builds its own path.
     */
    public static void uploadLogs(String dir, Context context) {
        File rootDir = new File(dir);
        File folder = new File(rootDir, "Log");
        if (!folder.exists()) {
            folder.mkdirs();
        }

        File logFile = new File(folder, "InstaShare2_logcat.log");

        // Runs on a new single-thread executor, so the five-second capture and the network calls
        // stay off the caller's thread.
        Executors.newSingleThreadExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Starts logcat writing the main, system, radio and events buffers, with
                    // timestamps, into logFile.
                    Process logcatProcess = Runtime.getRuntime().exec(
                            "logcat -b main -b system -b radio -b events -v time -f " + logFile.getAbsolutePath()
                    );
                    // The capture length is fixed: logcat runs for five seconds and is then
                    // destroyed, so the file holds whatever it wrote in that time.
                    Thread.sleep(5000);
                    logcatProcess.destroy();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The name carries the capture time, such as Android_Client_20240102030405.zip;
                // formatDate uses an English locale so the digits stay ASCII.
                String logFileName = "Android_Client_" + ShareUtils.formatDate("yyyyMMddHHmmss") + ".zip";
                String zipPath = ShareUtils.zipFile(logFileName, logFile.getAbsolutePath(), context);
                // The size is sent in whole kilobytes, rounded down: a 5,000-byte zip gives 4.
                int size = Integer.parseInt(String.valueOf(new File(zipPath).length() / 1024));
                String logUploadUrl = ShareUtils.requestLogUploadUrl(logFileName, size);
                Logger.d("log upload url: " + logUploadUrl);
                // requestLogUploadUrl returns an empty string on failure, so in that case nothing
                // is uploaded.
                if (!(logUploadUrl == null || TextUtils.isEmpty(logUploadUrl))) {
                    ShareUtils.putFile(zipPath, logUploadUrl);
                }
            }
        });
    }

    /**
     * Returns the HMAC-SHA1 of value under key as Base64, on one line: it goes in a header.
     */
    private static String hmacSha1(String value, String key)
            throws UnsupportedEncodingException, InvalidKeyException,
            NoSuchAlgorithmException {
        SecretKeySpec keySpec = new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA1");
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(keySpec);

        byte[] rawHmac = mac.doFinal(value.getBytes("UTF-8"));
        String result = Base64.encodeToString(rawHmac, Base64.NO_WRAP);
        return result;
    }

    /**
     * Sends the file at filePath as the body of an HTTP PUT with Content-Type application/zip. On
     * any exception it returns silently, and no toast is shown.
     */
    public static void putFile(String filePath, String url) {
        FileInputStream in = null;
        OutputStream outputStream = null;
        DataOutputStream dos = null;
        try {
            in = new FileInputStream(filePath);
            URL logUrl = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) logUrl.openConnection();
            connection.setDoOutput(true);
            connection.setUseCaches(false);

            connection.setRequestMethod("PUT");
            connection.setRequestProperty(
                    "Connection",
                    "Keep-Alive"
            );
            connection.setRequestProperty("Content-Type", "application/zip");

            outputStream = connection.getOutputStream();
            dos = new DataOutputStream(outputStream);
            // Each chunk is at most 1 MiB (1,048,576 bytes) and is sized from what the stream
            // reports as available; the buffer keeps its first size.
            int bufferSize = Math.min(in.available(), 1048576); // 1M
            byte[] buffer = new byte[bufferSize];
            int length = in.read(buffer, 0, bufferSize);
            // Once nothing is available the next read asks for zero bytes and returns 0, or -1 at
            // end of stream, which ends the loop.
            while (length > 0) {
                dos.write(buffer, 0, bufferSize);
                bufferSize = Math.min(in.available(), 1048576); // 1M
                length = in.read(buffer, 0, bufferSize);
            }

            // Reading the response code completes the request; any code, including an error
            // status, leads on to the toast.
            int code = connection.getResponseCode();
            Logger.d("HTTP Response is : " + connection.getResponseMessage() + ": " + code);
            MyApplication.showToast(MyApplication.getContext().getResources().getString(R.string.log_has_been_submitted));
        } catch (Exception e) {
            e.printStackTrace();
            return;
        } finally {
            // Streams are closed in turn, each in its own try, so a failure closing one does not
            // stop the others from closing.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Logger.f(e);
                }
            }
            if (dos != null) {
                try {
                    dos.flush();
                    dos.close();
                } catch (IOException e) {
                    Logger.f(e);
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    Logger.f(e);
                }
            }
        }
    }

    /**
     * Packs one file into a single-entry zip under the files directory's Log folder and returns
     * the zip's absolute path. On failure it returns the empty starting value.
     */
    public static String zipFile(String zipFileName, String inputFile, Context context) {
        String zipPath = "";
        File folder = new File(context.getFilesDir(), "Log");
        // mkdirs returns false when the folder already exists, so a false result is only logged
        // and does not stop the zip.
        boolean result = folder.mkdirs();
        Logger.d("User directory = " + context.getFilesDir().getAbsolutePath() + ", " +
                "log directory = " + folder.getAbsolutePath() + ", " +
                "directory created = " + result);
        File zipFile = new File(folder, zipFileName);
        // Resources close in reverse order, so the ZipOutputStream closes first and writes the
        // zip's central directory before the file streams underneath it close.
        try (FileOutputStream outputStream = new FileOutputStream(zipFile);
             BufferedOutputStream bos = new BufferedOutputStream(outputStream);
             FileInputStream inputStream = new FileInputStream(inputFile);
             BufferedInputStream bis = new BufferedInputStream(inputStream, 2048);
             ZipOutputStream zos = new ZipOutputStream(bos)) {
            // The entry is named after the text following the last slash, such as "a.log" for
            // "/x/Log/a.log".
            String fileName = inputFile.substring(inputFile.lastIndexOf("/") + 1);
            ZipEntry zipEntry = new ZipEntry(fileName);
            zos.putNextEntry(zipEntry);

            byte[] data = new byte[2048];
            int count;
            while ((count = bis.read(data, 0, 2048)) != -1) {
                zos.write(data, 0, count);
            }
            zipPath = zipFile.getAbsolutePath();
        } catch (IOException | SecurityException | IllegalArgumentException e) {
            Logger.f(e);
        }
        return zipPath;
    }


    private static String formatIp(Long ip) {
        return (ip >> 24 & 0xFF) + "." +
                (ip >> 16 & 0xFF) + "." +
                (ip >> 8 & 0xFF) + "." +
                (ip & 0xFF);
    }

    private static Long ipToLong(String ipAddress) {
        return Arrays.stream(ipAddress.split("\\."))
                .mapToLong(Long::parseLong)
                .reduce(0L, (a, b) -> (a << 8) + b);
    }

    /**
     * Reverses ipToCode. The seven digits at positions 1 to 7 are moved to the end, so "M2235781L"
     * becomes "ML2235781", and the two letters end up in front with the high one first.
     */
    public static String codeToIp(String code) {
        String part = code.substring(1, 8);
        code = code.substring(0, 1) + code.substring(8) + part;
        char[] chars = code.toCharArray();
        long ipLong = 0;

        for (int i = 0; i < chars.length; i++) {
            int val = chars[i];

            // Each letter is a base-26 digit scaled by 10^7; for a nine-character code the first
            // letter gets 26^1 and the second 26^0. For "ML2235781" that gives (12·26+11)·10^7 =
            // 3230000000.
            if (val >= 'A' && val <= 'Z') {
                val -= 'A';
                ipLong += val * Math.pow(26, chars.length - i - 8) * Math.pow(10, 7);
            } else if (val >= '0' && val <= '9') {
                ipLong += (val - '0') * Math.pow(10, (chars.length - i - 1));
            }
        }

        return formatIp(ipLong);
    }

    public static String ipToCode(String ipStr) {
        String code = "";
        try {
            long ip = ipToLong(ipStr);
            // Takes the lowest seven decimal digits, least significant first, prepending each so
            // they read in normal order.
            for (int i = 0; i < 7; i++) {
                long digit = ip % 10;
                ip /= 10;
                code = digit + code;
            }

            // Two base-26 letters cover values up to 26·26·10^7, which is above the largest 32-bit
            // address, so the whole address fits.
            for (int i = 0; i < 2; i++) {
                long digit = ip % 26;
                ip /= 26;

                // The low letter goes at the end and the high letter at the front; codeToIp relies
                // on this placement.
                if (i == 1) {
                    code = (digit < 26 ? String.valueOf((char) (digit + 'A')) : "") + code;
                } else {
                    code += digit < 26 ? String.valueOf((char) (digit + 'A')) : "";
                }
            }
        } catch (NumberFormatException e) {
            Logger.f(e);
        }
        return code;
    }

    /**
     * Compares the platform id that AppConfig gives for the host's OS name with the match code the
     * host reported.
     */
    public static void compareVersion(VersionCallback callback) {
        int clientVid = AppConfig.getInstance().getPlatformId(ConnectionManager.getInstance().getHostInfo().getOsName());
        int serverVid = ConnectionManager.getInstance().getHostInfo().getMatchCode();
        // A mismatch in either direction resets the socket connection before the callback runs;
        // equal values keep the connection.
        if (clientVid > serverVid) {
            SocketClient.getInstance().resetConnectionAsync();
            callback.onNewer();
        } else if (clientVid < serverVid) {
            SocketClient.getInstance().resetConnectionAsync();
            callback.onOlder();
        } else {
            callback.onSame();
        }
    }

    /**
     * Returns true if the folder exists or mkdirs created it; callers skip writing on false.
     */
    private static boolean ensureAppDir() {
        File dir = new File(appDir);
        if (dir.exists())
            return true;
        else
            return dir.mkdirs();
    }

    /**
     * Downloads a screenshot from url into appDir. Both outcomes post a "screenshot_complete"
     * event, but on success only after the media scan ends.
     */
    public static void downloadScreenshot(String url) {
        if (!ensureAppDir())
            return;
        final Context context = MyApplication.getContext();
        final String filePath = appDir + File.separator + "InstaShare2_" + System.currentTimeMillis() + ".jpg";
        Logger.d("download path: " + filePath);
        new PageDownloader(url, filePath, new PageDownloader.DownloadListener() {
            @Override
            public void onError() {
                Logger.d("download failed");
                MyApplication.showToast(MyApplication.getContext().getString(R.string.toast_screenshot_failed));
                EventBus.getDefault().post(new EventMessage("screenshot_complete"));
            }

            @Override
            public void onComplete() {
                Logger.d("download completed");
                // The scan runs first, so the toast, the state reset and the event come only once
                // the image has been indexed.
                MediaScannerConnection.scanFile(context, new String[]{filePath},
                        new String[]{"image/jpeg"},
                        new MediaScannerConnection.OnScanCompletedListener() {
                            @Override
                            public void onScanCompleted(String s, Uri uri) {
                                Logger.d("onScanCompleted");
                                MyApplication.showToast(context.getString(R.string.toast_screenshot_success));
                                // The session state goes back to NONE only after a successful
                                // download and scan.
                                AppConfig.getInstance().setState(AppConfig.SessionState.NONE);
                                EventBus.getDefault().post(new EventMessage("screenshot_complete"));
                            }
                        });
            }
        });
    }

    public static int getIdFromUri(Uri uri) {
        String[] path = uri.toString().split("/");
        return Integer.parseInt(path[path.length - 1]);
    }

    /**
     * Never throws: null gives 0, a Number gives its double value, and other objects are parsed
     * from their String form, with 0 if that fails, so "3.5" gives 3.5 and "abc" gives 0.
     */
    public static double parseDoubleSafe(Object target) {
        if (target == null) {
            return 0;
        } else if (target instanceof Number) {
            return ((Number) target).doubleValue();
        } else {
            try {
                return Double.parseDouble(String.valueOf(target));
            } catch (Exception ex) {
                return 0;
            }

        }
    }

    /**
     * Maps a numeric security type, passed as text, to a label. Text that isn't an integer gives
     * SECURITY_NOT_SUPPORT, while -1 and numbers outside 0 to 13 give SECURITY_UNKNOWN.
     */
    public static String securityTypeName(String type) {
        int temp;
        try {
            temp = Integer.parseInt(type);
        } catch (NumberFormatException e) {
            Logger.e("securityType error = %s", e.getMessage());
            return "SECURITY_NOT_SUPPORT";
        }
        // Only types 0, 1, 2, 4 and 6 map to a usable label (OPEN, WEP, WPA2 or WPA3); the other
        // listed types give SECURITY_NOT_SUPPORT.
        switch (temp) {
            case -1:
                Logger.d("security type = security_type_unknown");
                return "SECURITY_UNKNOWN";
            case 0:
                Logger.d("security type = security_type_open");
                return "OPEN";
            case 1:
                Logger.d("security type = security_type_wep");
                return "WEP";
            case 2:
                Logger.d("security type = security_type_psk (wpa2)");
                return "WPA2";
            case 3:
                Logger.d("security type = security_type_eap (wpa2-enterprise)");
                return "SECURITY_NOT_SUPPORT";
            case 4:
                Logger.d("security type = security_type_sae (wpa3)");
                return "WPA3";
            case 5:
                Logger.d("security type = security_type_eap_wpa3_enterprise_192_bit");
                return "SECURITY_NOT_SUPPORT";
            case 6:
                Logger.d("security type = security_type_owe (wpa3)");
                return "WPA3";
            case 7:
                Logger.d("security type = security_type_wapi_psk");
                return "SECURITY_NOT_SUPPORT";
            case 8:
                Logger.d("security type = security_type_wapi_cert");
                return "SECURITY_NOT_SUPPORT";
            case 9:
                Logger.d("security type = security_type_eap_wpa3_enterprise");
                return "SECURITY_NOT_SUPPORT";
            case 10:
                Logger.d("security type = security_type_osen");
                return "SECURITY_NOT_SUPPORT";
            case 11:
                Logger.d("security type = security_type_passpoint_r1_r2");
                return "SECURITY_NOT_SUPPORT";
            case 12:
                Logger.d("security type = security_type_passpoint_r3");
                return "SECURITY_NOT_SUPPORT";
            case 13:
                Logger.d("security type = security_type_dpp");
                return "SECURITY_NOT_SUPPORT";
            default:
                Logger.d("security type = unknown security type");
                return "SECURITY_UNKNOWN";
        }
    }

    /**
     * Works on the music stream. Muting stores the current volume first, so a later unmute can see
     * whether there was sound to restore.
     */
    public static void setMuted(boolean mute, Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int temp = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        if (!mute) {
            // Unmutes only when the stream is at zero and the stored volume is above zero; a
            // stream the user had already silenced stays silent.
            if (temp == 0 && PrefsStore.getLastVolume(context, 0) > 0) {
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                        AudioManager.ADJUST_UNMUTE, 0);
            }
        } else {
            // The stored volume is saved on every mute, even when it is 0, which later blocks the
            // unmute.
            PrefsStore.setLastVolume(context, temp);
            if (temp > 0) {
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                        AudioManager.ADJUST_MUTE, 0);
            }
        }
    }

    public static String buildServerUrl(String item, String id) {
        return "http://" + AppConfig.getInstance().getClientIp() + ":8080/" + item + "/" + id;
    }

    /**
     * The id comes from the last segment of the Uri through getIdFromUri.
     */
    public static String buildAudioUrl(Uri uri) {
        return "http://" + AppConfig.getInstance().getClientIp() + ":8080/audio/" + ShareUtils.getIdFromUri(uri);
    }

    /**
     * Always three fields, hours first: 3725000 ms gives 3725 s, which is "01:02:05". Hours are
     * not wrapped at 24.
     */
    public static String formatDuration(long milliSeconds) {
        int second = (int) (milliSeconds / 1000);
        String result = padTwoDigits(second / 3600) + ":" +
                padTwoDigits(second / 60 % 60) + ":" +
                padTwoDigits(second % 60);
        return result;
    }

    /**
     * Colours only the first occurrence of each text. Each text must occur in target, since
     * indexOf gives -1 otherwise and the span would start at -1.
     */
    public static SpannableString highlightText(String target, int color, String... texts) {
        SpannableString spannableString = new SpannableString(target);
        for (String text : texts) {
            int index = target.indexOf(text);
            spannableString.setSpan(new ForegroundColorSpan(color),
                    index, index + text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannableString;
    }

    /**
     * A vertical-list divider whose drawable comes from the resource res.
     */
    public static androidx.recyclerview.widget.DividerItemDecoration createDivider(Context context, int res) {
        androidx.recyclerview.widget.DividerItemDecoration divider =
                new androidx.recyclerview.widget.DividerItemDecoration(
                        context, androidx.recyclerview.widget.DividerItemDecoration.VERTICAL);
        divider.setDrawable(
                context.getDrawable(res)
        );
        return divider;
    }

    /**
     * Formats the current time with the given pattern, such as "yyyyMMddHHmmss" giving 14 digits.
     */
    public static String formatDate(String format) {
        // A fixed English locale keeps month names and digits the same on every device.
        Locale locale = new Locale("en");
        SimpleDateFormat sdf = new SimpleDateFormat(format, locale);
        String date = sdf.format(new Date(System.currentTimeMillis()));
        return date;
    }

    /**
     * Pads to at least two digits: 0 gives "00", 7 gives "07", 42 and 123 stay as they are.
     */
    private static String padTwoDigits(int num) {
        return num == 0 ? "00" :
                num < 10 ? "0" + num :
                        String.valueOf(num);
    }

    /**
     * Same shape as buildServerUrl, but the id is an int.
     */
    public static String buildItemUrl(String type, int id) {
        return "http://" + AppConfig.getInstance().getClientIp() + ":8080/" + type + "/" + id;
    }

    /**
     * Asks the log service for an upload URL for a zip of the given name and size in KB, tagged
     * with a fresh random UUID. Any failure, including a reply without upload_url, gives an empty
     * string.
     */
    public static String requestLogUploadUrl(String logFileName, long size) {
        String uuid = UUID.randomUUID().toString();
        Logger.d("site:ww ,uuid:" + uuid + " logFileName:" + logFileName + " size:" + size);
        try {
            Map<String, String> data = new HashMap<>();
            data.put("project", "instashare2");
            data.put("site", "ww");
            data.put("unique_id", uuid);
            data.put("content_type", "application/zip");
            data.put("log_file", logFileName);
            data.put("size", String.valueOf(size));
            // PrefsStore.serviceUrl is given the endpoint and the context; the default address is
            // passed along with it.
            String jsonStr = postSigned(
                    PrefsStore.serviceUrl(MyApplication.getContext(), "https://logs-api.example/api/v1/log/upload/url"),
                    data);
            JSONObject json = new JSONObject(jsonStr);
            String logUploadUrl = json.getString("upload_url");
            return logUploadUrl;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Adds or clears FLAG_KEEP_SCREEN_ON on the activity's window; a SearchActivity is left
     * unchanged.
     */
    public static void setKeepScreenOn(Activity context, boolean enable) {
        if (context instanceof SearchActivity)
            return;
        if (enable)
            context.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else
            context.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Signs the timestamp's decimal text with MyApplication.defaultKey. Any of the three
     * exceptions leaves the result null.
     */
    public static String signTime(long timestamp) {
        String enc = null;
        try {
            enc = hmacSha1(String.valueOf(timestamp), MyApplication.defaultKey);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        Logger.d("time: " + timestamp + ", enc: " + enc);
        return enc;
    }

    /**
     * Copies every entry as a string value into one JSON object; an entry that fails to go in is
     * skipped after printing the trace.
     */
    private static String toJson(Map<String, String> data) {
        JSONObject json = new JSONObject();
        for (String key : data.keySet()) {
            try {
                json.put(key, data.get(key));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return json.toString();
    }

    /**
     * Sends data as JSON with two signature headers: Signature-Time holds the Unix time in seconds
     * and Signature holds signTime of that same value, so both headers must come from one
     * timestamp.
     */
    public static String postSigned(String urlPath, Map<String, String> data) throws IOException {
        long timestamp = System.currentTimeMillis() / 1000;
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        headers.put("Accept", "application/json");
        headers.put("Signature-Time", String.valueOf(timestamp));
        headers.put("Signature", signTime(timestamp));
        return post(urlPath, headers, data);
    }

    /**
     * Opens a POST with 10-second connect and read timeouts, sets every header, writes the JSON
     * body, then reads the reply as text. Any IOException is logged and passed on.
     */
    private static String doPost(String urlPath, Map<String, String> headers, Map<String, String> params) throws IOException {
        OutputStream outputStream = null;
        StringBuilder builder = new StringBuilder();
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(urlPath).openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            for (Map.Entry<String, String> header : headers.entrySet()) {
                conn.setRequestProperty(header.getKey(), header.getValue());
            }

            outputStream = conn.getOutputStream();
            // Closing the DataOutputStream sends the body before the response is requested.
            try (DataOutputStream dataOutputStream = new DataOutputStream(outputStream)) {
                dataOutputStream.writeBytes(toJson(params));
            }
            if (outputStream != null) {
                outputStream.close();
            }

            // A 200 reply is read from the input stream; any other status is read from the error
            // stream, so a non-200 body is still returned as text rather than thrown.
            InputStream responseStream =
                    conn.getResponseCode() == HttpURLConnection.HTTP_OK ? conn.getInputStream() : conn.getErrorStream();

            try (BufferedReader reader = new BufferedReader(new InputStreamReader(responseStream))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // Each line is followed by '\r', so "a\nb\n" comes back as "a\rb\r".
                    builder.append(line).append('\r');
                }
            }
            Logger.d("response = %s", builder);
            return builder.toString();
        } catch (IOException e) {
            Logger.f(e);
            throw e;
        }
    }
}
