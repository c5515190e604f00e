/*
 * Entry activity that decides where a launch should go and then closes itself. onCreate first
 * drops a redundant launcher start, then handles an instashare2 link carrying QR data, then
 * handles files shared through send intents. Only when none of these apply does it compare terms
 * versions, sending the user to the terms screen or to the search screen. Shared files and QR data
 * are forwarded to the home screen when the socket client is connected, and to the search screen
 * when it is not. Every dialog action and every pause finish this activity.
 */
package com.brarovex.qshare;

import app.cast.AppConfig;
import app.cast.SocketClient;
import app.cast.UpdateChecker;
import app.common.CryptoUtil;
import app.common.DialogHelper;
import logging.Logger;
import onboarding.TermsUtils;
import onboarding.TermsVersions;
import data.WifiConfig;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.brarovex.qshare.client.home.HomeActivity;
import com.brarovex.qshare.client.search.SearchActivity;
import com.brarovex.qshare.client.terms.TermsActivity;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class MainActivity extends AppCompatActivity {
    /**
     * All three dialog callbacks do the same thing: they dismiss the dialog and finish, leaving
     * the share or launch unhandled.
     */
    private void onFirstDialogAction(View v) {
        DialogHelper.dismissDialog();
        finish();
    }

    private void onSecondDialogAction(View v) {
        DialogHelper.dismissDialog();
        finish();
    }

    private void onThirdDialogAction(View v) {
        DialogHelper.dismissDialog();
        finish();
    }

    /**
     * Compares the versions saved for each document against the versions bundled in assets, and
     * picks the first document whose bundled version is newer, checked in the order EULA, service
     * terms, privacy. For example, saved versions 2/1/1 against bundled 2/2/3 give
     * FIRST_LAUNCH_SERVICE_TERMS. An empty result means all documents are current.
     */
    private String getLaunchDestination() {
        TermsVersions state = TermsUtils.getVersions(getApplicationContext());
        int savedEula = state.recentEulaVersion();
        int savedService = state.recentServiceTermsVersion();
        int savedPrivacy = state.recentPrivacyVersion();
        int currentEula = state.assetEulaVersion();
        int currentService = state.assetServiceTermsVersion();
        int currentPrivacy = state.assetPrivacyVersion();
        String destination = "";

        // Also stores device info in AppConfig as a side effect. This runs for every launch that
        // gets past QR handling, including share launches.
        AppConfig.getInstance().setExtraInfo(TermsUtils.getDeviceInfo(this).toString());
        if (currentEula > savedEula) {
            destination = "FIRST_LAUNCH_EULA";
        } else if (currentService > savedService) {
            destination = "FIRST_LAUNCH_SERVICE_TERMS";
        } else if (currentPrivacy > savedPrivacy) {
            destination = "FIRST_LAUNCH_PRIVACY_POLICY";
        }

        return destination;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.debug("onCreate");

        String action = getIntent().getAction();
        String type = getIntent().getType();
        // A launcher tap that lands on a task already holding other activities finishes here,
        // which leaves the existing screen in front.
        if (!isTaskRoot()
                && getIntent().hasCategory(Intent.CATEGORY_LAUNCHER)
                && Intent.ACTION_MAIN.equals(action)) {

            Logger.info("App is already running. MainActivity is redundant. Finishing now.");
            finish();
            return;
        }

        setContentView(R.layout.activity_main);

        // handleQrcodeIntent finishes the activity whenever it forwards QR data, so the rest of
        // onCreate has to be skipped in that case.
        handleQrcodeIntent(getIntent());
        if (isFinishing()) {
            return;
        }

        String destination = getLaunchDestination();
        boolean isShareIntent = Intent.ACTION_SEND.equals(action)
                || Intent.ACTION_SEND_MULTIPLE.equals(action);

        if (isShareIntent && type != null) {
            // Below Android 10 (API Q), shares are refused with a notice dialog.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                DialogHelper.showPermissionNotice(this, v -> onFirstDialogAction(v));
                return;
            }
            String key = "docUri";
            if (type.startsWith("video/")) key = "videoUri";
            else if (type.startsWith("image/")) key = "imageUri";
            else if (type.contains("*")) {
                DialogHelper.showAccessDialog(this, v -> onSecondDialogAction(v));
                return;
            }
            ArrayList<Uri> uris;
            if (Intent.ACTION_SEND.equals(action)) {
                Uri uri = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
                // A single shared URI is wrapped in a mutable ArrayList, so both send actions
                // produce the list type that putParcelableArrayListExtra needs.
                uris = uri != null ? new ArrayList<>(List.of(uri)) : null;
            } else {
                uris = getIntent().getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            }
            if (uris == null) {
                finish();
                return;
            }
            // Only one document may be shared at a time, while several images or videos are
            // allowed.
            if (key.equals("docUri") && uris.size() > 1){
                DialogHelper.showAccessDialog(this, v -> onThirdDialogAction(v));
                return;
            }
            for (Uri uri : uris) {
                grantUriPermission(getPackageName(), uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            // An empty list skips forwarding and returns without finishing, so the activity is
            // then closed only by onPause.
            if (!uris.isEmpty()) {
                Intent next = new Intent(this, SocketClient.getInstance().isConnected() ? HomeActivity.class : SearchActivity.class);
                next.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                next.setAction(action);
                next.setType(type);
                next.putParcelableArrayListExtra(key, uris);
                startActivity(next);
                finish();
            }
            return;
        }

        if (!destination.isEmpty()) {
            openTerms(destination);
            // Update checks stay off while terms are pending and are turned on only for a normal
            // launch.
            UpdateChecker.getInstance().enabled = false;
            return;
        }

        UpdateChecker.getInstance().enabled = true;
        Intent intent = new Intent(this, SearchActivity.class);
        startActivity(intent);
        finish();
    }

    private void openTerms(String destination) {
        Intent intent = new Intent();
        intent.putExtra("type", destination);
        intent.setClass(this, TermsActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onPause(){
        super.onPause();
        DialogHelper.dismissDialog();
        finish();
    }

    private void handleQrcodeIntent(Intent intent) {
        Logger.debug("handleQrcodeIntent");
        Uri data = intent.getData();
        // Only URIs with the instashare2 scheme are treated as QR links. Anything else, including
        // a launch with no data, continues the normal startup.
        if(data == null || !Objects.equals(data.getScheme(), "instashare2")) {
            Logger.info("data:" + data + ", return");
            return;
        }

        String host = data.getHost();
        host = parseQrcodeData(host);
        // When no data can be recovered, the user still goes to the search screen, but without QR
        // extras.
        if (host == null) {
            final Intent searchActivity = new Intent(this, SearchActivity.class);
            startActivity(searchActivity);
            finish();
            return;
        }

        final Class<?> classToStart = SocketClient.getInstance().isConnected() ? HomeActivity.class : SearchActivity.class;
        final Intent newIntent = new Intent(this, classToStart);
        newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        // The decrypted JSON text is passed on as qrcode_data, not the parsed WifiConfig.
        newIntent.putExtra("qrcode_data", host);
        startActivity(newIntent);
        finish();
    }

    /**
     * Decrypts the URI host, parses it as WifiConfig JSON and returns the decrypted text. It
     * returns null when the IP is empty, after showing the Wi-Fi dialog, or when decryption throws
     * one of the caught types. If decryption succeeds but parsing or a field read throws one of
     * the caught types, the decrypted text is still returned.
     */
    private String parseQrcodeData(String host) {
        String encryptData = null;
        try {
            host = CryptoUtil.decrypt(host);
            encryptData = host;
            Gson gson = new Gson();
            final WifiConfig config = gson.fromJson(host, WifiConfig.class);
            Logger.debug("processQRcodeData");
            Logger.debug("WifiConfig ip= %s", config.getIp());
            Logger.debug("WifiConfig encryption= %s", config.getEncryption());
            Logger.debug("WifiConfig ssid= %s", config.getSsid());

            if (config.getIp().isEmpty()) {
                Logger.error("wifi record is missing required information");
                DialogHelper.showWifiDialog(this, false);
                return null;
            }
        } catch (NullPointerException | JsonSyntaxException | ArrayIndexOutOfBoundsException | StringIndexOutOfBoundsException e) {
            Logger.error("processQRcodeData error = %s", e.getMessage());
        }
        return encryptData;
    }
}
