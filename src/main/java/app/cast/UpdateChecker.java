/*
 * Checks for a newer app release in two OkHttp steps: an IP-based region lookup, then a request to
 * one of two update endpoints chosen by the returned country code. Results arrive on OkHttp worker
 * threads through an UpdateCallback. The region's callback records the offered version and, unless
 * it equals the version saved as skipped in PrefsStore, posts the update dialog to the UI thread.
 * The singleton keeps the last activity, package name and versions as shared state, so
 * checkForUpdate or checkForUpdateManually must run before any show method or onClick reads
 * activity. Every dialog's buttons route to onClick, which closes an info-style dialog or else
 * opens a store or download page.
 */
package app.cast;

import static java.net.HttpURLConnection.HTTP_OK;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.brarovex.qshare.MyApplication;
import com.brarovex.qshare.bean.ota.GetUpdateList;
import com.brarovex.qshare.bean.ota.OtaResponse;
import com.brarovex.qshare.client.R;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.util.Objects;

import app.common.PrefsStore;
import app.common.ShareUtils;

import org.json.JSONObject;

import logging.Logger;

public class UpdateChecker implements View.OnClickListener {

    /**
     * Built once when the class loads; the query carries a fixed package name and version code,
     * not values read from the running app.
     */
    public static final String globalUrlFormat = String.format(
            "%s?packageName=%s&versionCode=%s",
            "https://ota.example/tvservice_api/api/response.php",
            "com.brarovex.qshare.client",
            109060000
    );
    /**
     * Same endpoint and version code as the global URL, but the package name gets a ".cn" suffix.
     */
    public static final String cnUrlFormat = String.format(
            "%s?packageName=%s.cn&versionCode=%s",
            "https://ota.example/tvservice_api/api/response.php",
            "com.brarovex.qshare.client",
            109060000
    );

    /**
     * Created on the first getInstance call; this class never resets it.
     */
    private static UpdateChecker instance = null;

    private Activity activity;
    private String packageName;
    /**
     * Versions offered by the global and regional checks; empty means none. showUpdateDialog and
     * applyCurrentSkipVersion use versionName unless it is empty and fall back to versionNameCN.
     */
    private String versionName = "", versionNameCN = "";
    private int checkType;
    private String downloadLinkCN, lastVersion;
    public boolean enabled = true, checking = false;

    /**
     * Each show method stores its dialog here so onClick can tell which one a click came from,
     * since the info, warning and notice dialogs all use the saveBtn id.
     */
    private AlertDialog updateDialog, infoDialog, warningDialog, noticeDialog;
    public interface UpdateCallback {
        void onNetworkError();
        void onVersionReceived(GetUpdateList list);
        void onNoNewVersion();
        void onFailure();
    }

    public static UpdateChecker getInstance() {
        if (instance == null) {
            instance = new UpdateChecker();
        }

        return instance;
    }

    /**
     * Automatic path: the region lookup runs with no callback, so its result flows on into the
     * update request and possibly the update dialog.
     */
    public void checkForUpdate(Activity activity) {
        Logger.d("check ota");

        this.activity = activity;
        packageName = activity.getPackageName();
        checkType = 1;
        fetchCountryAndCheck(null);
    }

    /**
     * Manual path: the callback receives the region lookup's raw response or failure, and no
     * update request follows from this class; the caller handles the result.
     */
    public void checkForUpdateManually(Activity activity, Callback callback){
        Logger.d("checkByManual");

        this.activity = activity;
        packageName = activity.getPackageName();
        fetchCountryAndCheck(callback);
    }


    public final UpdateCallback globalCallback = new UpdateCallback() {
        private void showDialog() {
            showUpdateDialog();
        }

        @Override
        public void onNetworkError() {

        }

        @Override
        public void onVersionReceived(GetUpdateList list) {
            // Stored before the comparison so that showUpdateDialog and the skip checkbox read
            // this version.
            versionName = list.getVersionName();
            Logger.d("VersionName: " + versionName);

            // The stored OTA version is the one the user chose to skip. With "2.1" stored, an
            // offer of "2.1" shows nothing and an offer of "2.2" shows the dialog. runOnUiThread
            // is needed because this runs on an OkHttp thread.
            if (!Objects.equals(PrefsStore.getOtaVersion(activity, ""), versionName)) {
                activity.runOnUiThread(this::showDialog);
            }
        }

        @Override
        public void onNoNewVersion() {
            // Clears both the offered version and lastVersion, so later dialog text falls back to
            // versionNameCN.
            versionName = lastVersion = "";
        }

        @Override
        public void onFailure() {

        }
    };

    private final UpdateCallback cnCallback = new UpdateCallback() {
        private void showDialog() {
            showUpdateDialog();
        }

        @Override
        public void onNetworkError() {

        }

        @Override
        public void onVersionReceived(GetUpdateList list) {

            versionNameCN = list.getVersionName();

            try {
                // The download link is decoded from URL encoding as UTF-8 before logging. If
                // decoding throws, the skip check and dialog are skipped and only an error is
                // logged.
                downloadLinkCN = URLDecoder.decode(list.getDownloadLink(), "UTF-8");
                Logger.d("VersionNameCN: " + versionNameCN + ", DownloadLinkCN: " + downloadLinkCN);

                // Same skip rule as the global callback, compared against the regional version.
                if (!Objects.equals(PrefsStore.getOtaVersion(activity, ""), versionNameCN)) {
                   activity.runOnUiThread(this::showDialog);
                }
            }catch (UnsupportedEncodingException e){
                Logger.e("encoding error: %s", e.getMessage());
            }
        }

        @Override
        public void onNoNewVersion() {
            // Clears the regional version and its link together.
            versionNameCN = downloadLinkCN = "";
        }

        @Override
        public void onFailure() {

        }
    };

    private void fetchCountryAndCheck(final Callback callback) {
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(PrefsStore.serviceUrl(activity, "https://pro.ip-api.com/json/?key=" +
                        MyApplication.regionKey))
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException ex) {
                // Failures are always logged; only the manual path passes them on to its callback.
                Logger.f(ex);

                if (callback == null) {
                    return;
                }

                callback.onFailure(call, ex);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String countryCode, jsonStr;
                int httpResponseCode = response.code();
                ResponseBody responseBody = response.body();

                // A manual callback gets the response before any status or body check, and from
                // here on it owns reading and closing the body.
                if (callback != null) {
                    callback.onResponse(call, response);
                    return;
                }

                if (httpResponseCode != HTTP_OK) {
                    Logger.d("response code is not ok: %s", httpResponseCode);
                    return;
                }

                if (responseBody == null) {
                    Logger.d("responseBody is null");
                    return;
                }

                try {
                    jsonStr = responseBody.string();
                    // Expects a JSON object with a "countryCode" string. A missing key or non-JSON
                    // body throws and lands in the catch below, which ends the check with only a
                    // log line.
                    countryCode = (new JSONObject(jsonStr)).getString("countryCode");
                    Logger.d("countryCode = " + countryCode);

                    // "CN", "HK" or "MO" set authorized to true and query the regional endpoint;
                    // any other code, such as "US", sets it to false and queries the global one.
                    // onClick later reads this flag to pick which page the update button opens.
                    if (countryCode.equals("CN") || countryCode.equals("HK") || countryCode.equals("MO")) {
                        AppConfig.getInstance().setAuthorized(true);
                        requestUpdateInfo(cnUrlFormat, cnCallback);
                    } else {
                        AppConfig.getInstance().setAuthorized(false);
                        requestUpdateInfo(globalUrlFormat, globalCallback);
                    }

                    responseBody.close();
                } catch (Exception ex){
                    Logger.e("io exception error: %s", ex.getMessage());
                }
            }
        });
    }

    /**
     * Sends a request with fixed headers to the given URL after passing it through
     * PrefsStore.serviceUrl. Each outcome maps to exactly one callback method, except a failed
     * body read, which is only logged.
     */
    public void requestUpdateInfo(String url, UpdateCallback updateCallback) {
        Request request = new Request.Builder()
                .addHeader("Action", "CheckAndroidVerInfo")
                .addHeader("APIVersion", "1.0")
                .addHeader("Language", "zh_cn")
                .addHeader("Encoding-Type", "gzip")
                .addHeader("Content-Type", "application/json")
                .addHeader("Connection", "Keep-Alive")
                .url(PrefsStore.serviceUrl(activity, url))
                .build();

        new OkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException ex) {
                Logger.e("onFailure: %s", ex.getMessage());

                // network problems are reported separately from other failures
                if (!(ex instanceof UnknownHostException) && !(ex instanceof ConnectException)
                        && !(ex instanceof SocketTimeoutException)) {
                    // Any other IOException counts as a general failure.
                    updateCallback.onFailure();
                    return;
                }

                updateCallback.onNetworkError();
            }

            @Override
            public void onResponse(Call call, Response response) {
                int httpResponseCode = response.code();

                // Any status other than 200, for example 404 or 500, is reported as a failure
                // without reading the body.
                if (httpResponseCode != HTTP_OK) {
                    Logger.d("response code is not ok: %s", httpResponseCode);
                    updateCallback.onFailure();
                    return;
                }

                ResponseBody responseBody = response.body();

                if (responseBody == null) {
                    Logger.d("responseBody is null");
                    updateCallback.onFailure();
                    return;
                }

                try {
                    // A response without an update list means "no new version" rather than a
                    // failure; an empty or malformed body is a failure.
                    OtaResponse ota = new Gson().fromJson(responseBody.string(), OtaResponse.class);
                    if (ota == null) {
                        Logger.d("response body is empty");
                        updateCallback.onFailure();
                        return;
                    }
                    GetUpdateList list = ota.getGetUpdateList();

                    if (list == null) {
                        Logger.d("no new versions");
                        updateCallback.onNoNewVersion();
                        return;
                    }

                    // The body is closed only on this path, after the callback has run.
                    updateCallback.onVersionReceived(list);
                    responseBody.close();
                } catch (IOException ex) {
                    // An error while reading the body is only logged, so the callback hears
                    // nothing for this request.
                    Logger.e("io exception error: %s", ex.getMessage());
                } catch (JsonParseException ex) {
                    // Malformed JSON is reported as a failure.
                    Logger.e("update list error: %s", ex.getMessage());
                    updateCallback.onFailure();
                }
            }
        });
    }

    /**
     * Listener for showUpdateDialog's checkbox. Checking it saves the offered version as skipped,
     * preferring the global version; for example, versionName "" with versionNameCN "3.0" saves
     * "3.0". Unchecking overwrites the saved value with an empty string.
     */
    private void applyCurrentSkipVersion(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            String version = versionName.isEmpty() ? versionNameCN : versionName;
            PrefsStore.setOtaVersion(activity, version);
        } else { // Uncheck
            PrefsStore.setOtaVersion(activity, "");
        }
    }

    /**
     * Same as applyCurrentSkipVersion, but saves the version passed in by
     * showSkippableUpdateDialog instead of a stored field.
     */
    private void applySkipVersion(String version, CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            PrefsStore.setOtaVersion(activity, version);
        } else { // Uncheck
            PrefsStore.setOtaVersion(activity, "");
        }
    }

    private void showUpdateDialog() {
        // Only one update dialog is shown at a time; a version that arrives while one is open is
        // dropped.
        if (updateDialog != null && updateDialog.isShowing()) {
            return;
        }

        String dialogTitle = activity.getString(R.string.dialogTitle);
        String dialogCheckBox = activity.getString(R.string.dialogCheckBox);
        // The version text gets a "v" prefix: an empty versionName with versionNameCN "3.0" gives
        // "v3.0". That text is then highlighted in the purple_200 colour inside the message.
        String curVersionName = versionName.isEmpty() ? "v" + versionNameCN : "v" + versionName;
        String dialogContent = activity.getString(R.string.ota_dialogContent, curVersionName);
        SpannableString dialogContentWithColor = ShareUtils.highlightText(
                dialogContent, activity.getColor(R.color.purple_200), curVersionName);
        String postiveBtnText = activity.getString(R.string.update);
        String negativeBtnText = activity.getString(R.string.always_skip);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = activity.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_ota, null);
        TextView title = dialogView.findViewById(R.id.dialogTitle);
        title.setText(dialogTitle);
        TextView content = dialogView.findViewById(R.id.dialogContent);
        content.setText(dialogContentWithColor);
        TextView positive = dialogView.findViewById(R.id.saveBtn);
        positive.setText(postiveBtnText);
        positive.setOnClickListener(this);
        TextView negative = dialogView.findViewById(R.id.cancelBtn);
        negative.setText(negativeBtnText);
        negative.setOnClickListener(this);
        CheckBox check = dialogView.findViewById(R.id.dialogCheckbox);
        check.setText(dialogCheckBox);
        check.setOnCheckedChangeListener((buttonView, isChecked) -> {
            applyCurrentSkipVersion(buttonView, isChecked);
        });

        builder.setView(dialogView);
        updateDialog = builder.create();
        updateDialog.setCancelable(false);
        updateDialog.setCanceledOnTouchOutside(false);
        updateDialog.show();
    }

    /**
     * Variant with no skip checkbox, built from dialog_ota_no_check, whose second button reads
     * cancel instead of always-skip. An empty version leaves the highlighted text empty, and it
     * gets no "v" prefix.
     */
    public void showNewVersionDialog(String newVersion) {
        if (updateDialog != null && updateDialog.isShowing()) {
            return;
        }

        String newVersionTitle = activity.getString(R.string.dialogTitle);
        String newVersionContent = "";

        if (!newVersion.isEmpty()) {
            newVersionContent = "v" + newVersion;
        }

        String dialogContent = activity.getString(R.string.ota_dialogContent, newVersionContent);
        SpannableString dialogContentWithColor = ShareUtils.highlightText(
                dialogContent, activity.getColor(R.color.purple_200), newVersionContent);
        String updateBtnText = activity.getString(R.string.update);
        String cancelBtnText = activity.getString(R.string.btn_cancel);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = activity.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_ota_no_check, null);
        TextView title = dialogView.findViewById(R.id.dialogTitle);
        title.setText(newVersionTitle);
        TextView content = dialogView.findViewById(R.id.dialogContent);
        content.setText(dialogContentWithColor);
        TextView positive = dialogView.findViewById(R.id.saveBtn);
        positive.setText(updateBtnText);
        positive.setOnClickListener(this);
        TextView negative = dialogView.findViewById(R.id.cancelBtn);
        negative.setText(cancelBtnText);
        negative.setOnClickListener(this);

        builder.setView(dialogView);
        updateDialog = builder.create();
        updateDialog.setCancelable(false);
        updateDialog.setCanceledOnTouchOutside(false);
        updateDialog.show();
    }

    /**
     * showErrorDialog, showWarningDialog and showInfoDialog differ only in the message string and
     * the field that keeps the dialog. Their single button uses the saveBtn id, which is why
     * onClick checks those fields before acting as the update button.
     */
    public void showErrorDialog(){
        String msgTitle = activity.getString(R.string.dialogInfoTitle);
        String msgContent = activity.getString(R.string.ota_checkFail);
        String btnText = activity.getString(R.string.btn_close);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = activity.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_info, null);
        TextView title = dialogView.findViewById(R.id.dialogTitle);
        title.setText(msgTitle);
        TextView content = dialogView.findViewById(R.id.dialogContent);
        content.setText(msgContent);
        TextView positive = dialogView.findViewById(R.id.saveBtn);
        positive.setText(btnText);
        positive.setOnClickListener(this);

        builder.setView(dialogView);
        infoDialog = builder.create();
        infoDialog.setCancelable(false);
        infoDialog.setCanceledOnTouchOutside(false);
        infoDialog.show();
    }

    public void showWarningDialog(){
        String msgTitle = activity.getString(R.string.dialogInfoTitle);
        String msgContent = activity.getString(R.string.ota_WarningMsg);
        String btnText = activity.getString(R.string.btn_close);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = activity.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_info, null);
        TextView title = dialogView.findViewById(R.id.dialogTitle);
        title.setText(msgTitle);
        TextView content = dialogView.findViewById(R.id.dialogContent);
        content.setText(msgContent);
        TextView positive = dialogView.findViewById(R.id.saveBtn);
        positive.setText(btnText);
        positive.setOnClickListener(this);

        builder.setView(dialogView);
        warningDialog = builder.create();
        warningDialog.setCancelable(false);
        warningDialog.setCanceledOnTouchOutside(false);
        warningDialog.show();
    }

    public void showInfoDialog(){
        String msgTitle = activity.getString(R.string.dialogInfoTitle);
        String msgContent = activity.getString(R.string.ota_info);
        String btnText = activity.getString(R.string.btn_close);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = activity.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_info, null);
        TextView title = dialogView.findViewById(R.id.dialogTitle);
        title.setText(msgTitle);
        TextView content = dialogView.findViewById(R.id.dialogContent);
        content.setText(msgContent);
        TextView positive = dialogView.findViewById(R.id.saveBtn);
        positive.setText(btnText);
        positive.setOnClickListener(this);

        builder.setView(dialogView);
        noticeDialog = builder.create();
        noticeDialog.setCancelable(false);
        noticeDialog.setCanceledOnTouchOutside(false);
        noticeDialog.show();
    }

    /**
     * The version is shown exactly as passed, with no "v" prefix, and the checkbox saves or clears
     * that same version.
     */
    public void showSkippableUpdateDialog(String version) {
        String dialogTitle = activity.getString(R.string.dialogTitle);
        String dialogCheckBox = activity.getString(R.string.dialogCheckBox);
        String dialogContent = activity.getString(R.string.ota_dialogContent, version);
        SpannableString dialogContentWithColor = ShareUtils.highlightText(
                dialogContent, activity.getColor(R.color.purple_200), version);
        String postiveBtnText = activity.getString(R.string.update);
        String negativeBtnText = activity.getString(R.string.always_skip);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = activity.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_ota, null);
        TextView title = dialogView.findViewById(R.id.dialogTitle);
        title.setText(dialogTitle);
        TextView content = dialogView.findViewById(R.id.dialogContent);
        content.setText(dialogContentWithColor);
        TextView positive = dialogView.findViewById(R.id.saveBtn);
        positive.setText(postiveBtnText);
        positive.setOnClickListener(this);
        TextView negative = dialogView.findViewById(R.id.cancelBtn);
        negative.setText(negativeBtnText);
        negative.setOnClickListener(this);
        CheckBox check = dialogView.findViewById(R.id.dialogCheckbox);
        check.setText(dialogCheckBox);
        check.setOnCheckedChangeListener((buttonView, isChecked) -> {
            applySkipVersion(version, buttonView, isChecked);
        });

        builder.setView(dialogView);
        updateDialog = builder.create();
        updateDialog.setCancelable(false);
        updateDialog.setCanceledOnTouchOutside(false);
        updateDialog.show();
    }

    @Override
    public void onClick(View v) {
        // Order matters here: the info, warning and notice dialogs share saveBtn with the update
        // dialogs, so those three are checked first. A click closes the first one found showing,
        // drops its reference and returns without opening any page.
        switch (v.getId()) {
            // Positive
            case R.id.saveBtn: {
                if(infoDialog != null && infoDialog.isShowing()){
                    infoDialog.dismiss();
                    infoDialog = null;
                    return;
                }

                if(warningDialog != null && warningDialog.isShowing()){
                    warningDialog.dismiss();
                    warningDialog = null;
                    return;
                }

                if (noticeDialog != null && noticeDialog.isShowing()) {
                    noticeDialog.dismiss();
                    noticeDialog = null;
                    return;
                }

                if(updateDialog != null && updateDialog.isShowing()) {
                    // updateDialog keeps its reference after closing; the show methods' guards
                    // check isShowing rather than null.
                    updateDialog.dismiss();
                }

                // Unauthorized (regions other than CN, HK or MO) opens the app's store page via a
                // market: URI. If no app handles that scheme, it falls back to the Google Play web
                // page for the same package name.
                if (!AppConfig.getInstance().isAuthorized()) {
                    try {
                        activity.startActivity(new Intent("android.intent.action.VIEW",
                                Uri.parse("market://details?id=" + packageName)));
                    } catch (android.content.ActivityNotFoundException anfe) {
                        activity.startActivity(new Intent("android.intent.action.VIEW",
                                Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
                    }
                } else {
                    try {
                        activity.startActivity(new Intent("android.intent.action.VIEW",
                                Uri.parse("https://www.vendor.example/en-us/business/support/products/ifp/instashare-2/download.html")));
                        // The activity finishes only if the download page opened; when no activity
                        // can handle it, the exception is logged and the activity stays open.
                        activity.finish();
                    }catch (android.content.ActivityNotFoundException anfe){
                        Logger.e("ActivityNotFoundException%s", anfe.getMessage());
                    }
                }

                break;
            }

            // Nagative
            case R.id.cancelBtn:{
                // Both cancel and always-skip only close the dialog; the skip choice itself is
                // saved by the checkbox listener, not by this button.
                if(updateDialog != null && updateDialog.isShowing()) {
                    updateDialog.dismiss();
                }

                break;
            }

        }
    }


}
