/*
 * Turns a Wi-Fi connection record into a connection to a host. The record can come from a QR scan
 * result, from an incoming intent (an extra or a custom-scheme URI), or from NFC tags read in
 * reader mode. Records are JSON mapped onto WifiConfig with Gson, and NFC payloads first have a
 * length-prefixed header stripped and are decrypted. A direct-connect record goes straight to the
 * search fragment's connectToHostAddress. Otherwise, on Android Q and later, requestWifiNetwork
 * asks ConnectivityManager for a specifier-bound network, binds the process to it and completes a
 * future with the record's IP, which applyWifiResult then uses. onCreate creates the search
 * fragment in resultFragment before it handles the launch intent, and the connection paths call
 * into that field.
 */
package com.brarovex.qshare.client.search;

import app.cast.AppConfig;
import app.cast.SocketClient;
import app.cast.ToolbarController;
import app.cast.UpdateChecker;

import app.common.CryptoUtil;
import app.common.DialogHelper;
import app.common.PermissionLists;
import app.common.ShareUtils;
import app.common.ToastUtil;

import app.model.WifiSpecifierFactory;

import state.RequestCodeHolder;
import data.WifiConfig;
import init.AppInitializer;
import logging.Logger;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.brarovex.qshare.MyApplication;
import com.brarovex.qshare.R;
import com.brarovex.qshare.client.network.WifiConnectHelper;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.lang.reflect.Array;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public class SearchActivity extends AppCompatActivity implements NfcAdapter.ReaderCallback {

    /**
     * The callback ignores the grant result, so any flow that needs permissions must check again
     * through the return value of requestPermissionsIfMissing.
     */
    private final ActivityResultLauncher<String[]> permissionLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.RequestMultiplePermissions(),
                    isGranted -> {}
            );

    /**
     * Computed once when the class loads; onTagDiscovered uses it to refuse tags on releases
     * before Q, where connectToWifi makes no network request.
     */
    public static final boolean isAndroidQOrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    /**
     * Registered as a field initializer, so registration happens before the activity starts, as
     * the result API requires; results arrive in onQrScanResult.
     */
    private final ActivityResultLauncher<Intent> qrScanLauncher = registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    this::onQrScanResult);

    /**
     * showSearchFragment replaces this on every call, including after a configuration change, and
     * each callback reads the field when it runs.
     */
    private SearchFragment resultFragment;

    private ToolbarController toolbar;
    /**
     * Holds only the callback from the most recent requestWifiNetwork call, and onDestroy
     * unregisters that one.
     */
    private ConnectivityManager.NetworkCallback networkCallback;

    /**
     * Runs as the continuation of the network future, on the thread that completed it: the
     * executor thread, the callback thread, or the caller's own thread for a future that is
     * already complete. A null ip means the request failed or was lost, and nothing changes. Only
     * the NFC path sets keep-alive and clears fromQr first, and it connects to the ip passed in,
     * which bindAndComplete took from the same config.
     */
    private void applyWifiResult(boolean isNfc, WifiConfig config, String ip) {
        if (ip == null) {
            return;
        }

        if (!isNfc) {
            resultFragment.connectToHostAddress(config.getIp(), true);
        } else {
            AppConfig.getInstance().setKeepAlive(true);
            SocketClient.getInstance().fromQr = false;
            resultFragment.connectToHostAddress(ip, false);
        }

        // Records the SSID as the connect type, then pops the back stack entry pushed by
        // showFragment.
        WifiConnectHelper.setConnectType(config.getSsid(), true);
        getSupportFragmentManager().popBackStack();
    }

    private void onQrScanResult(ActivityResult result) {
        // A cancelled scan, or one without data, does nothing; parseWifiConfig already shows its
        // own dialog for a bad record, so a null config simply ends the flow.
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            Intent data = result.getData();
            String qrcodeData = data.getStringExtra("qrcode_data");

            WifiConfig config = parseWifiConfig(qrcodeData);
            if (config != null) {
                connectToWifi(config, false, false);
            }
        }
    }

    private void showEnableWifiDialog() {
        DialogHelper.showWifiDialog(this, true);
    }

    private void showEnableNfcDialog() {
        DialogHelper.showNfcDisabledDialog(this);
    }

    private void dismissWifiDialog() {
        DialogHelper.showWifiDialog(this, false);
    }

    /**
     * Serves as BleSearchFragment's callback and treats the record like a scan result, so a
     * direct-connect record skips Wi-Fi setup.
     */
    private void connectWifi(WifiConfig config) {
        connectToWifi(config, false, false);
    }

    /**
     * With addToBack, the back button can restore the replaced fragment. A commit that throws, for
     * example after the activity state is saved, is only logged, and the fragment is not shown.
     */
    private void showFragment(boolean addToBack, Fragment fragment, String tag) {
        FragmentManager fragmentManager = getSupportFragmentManager();

        try {
            if (addToBack) {
                fragmentManager.beginTransaction()
                        .replace(R.id.fragment_container, fragment, tag)
                        .addToBackStack(tag)
                        .commit();
            } else {
                fragmentManager.beginTransaction()
                        .replace(R.id.fragment_container, fragment, tag)
                        .commit();
            }
        } catch (Exception e) {
            Logger.error("can not show " + tag + " fragment%s", e.getMessage());
        }
    }

    private void launchQrScanner() {
        Intent intent = new Intent(this, QRCodeScanActivity.class);
        qrScanLauncher.launch(intent);
    }

    /**
     * Returns a config only when isValid passes; every other case shows the parse-failure dialog
     * and returns null.
     */
    private WifiConfig parseWifiConfig(String qrcodeData) {
        WifiConfig config;
        try {
            config = new Gson().fromJson(qrcodeData, WifiConfig.class);
        } catch (JsonSyntaxException e) {
            config = null;
        }
        // No text, or text that is no record, is refused as a record without an IP is.
        if (config == null) {
            config = new WifiConfig();
        }

        // Logs the IP, encryption and SSID, but not the password.
        Logger.debug("processQRcodeData in search");
        Logger.debug("WifiConfig ip= %s", config.getIp());
        Logger.debug("WifiConfig encryption= %s", config.getEncryption());
        Logger.debug("WifiConfig ssid= %s", config.getSsid());

        // A missing or empty IP rejects the config with a dialog. Callers treat the null return as
        // "nothing to connect".
        if (!config.isValid()) {
            Logger.error("wifi record is missing required information");
            DialogHelper.showTextDialog(
                    this, getString(R.string.qr_parsing_failed),
                    view -> DialogHelper.dismissDialog());

            return null;
        }

        return config;
    }

    /**
     * Share intents, single or multiple, open the BLE search screen on the back stack and skip all
     * Wi-Fi handling. Other intents supply the record from the "qrcode_data" extra, or failing
     * that from the intent URI.
     */
    private void handleIncomingIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        String action = intent.getAction();
        if (Intent.ACTION_SEND.equals(action) || Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            showFragmentOnUi(BleSearchFragment.newInstance(toolbar, this::connectWifi), "ble_search", true);
            return;
        }

        String qrcodeData = intent.getStringExtra("qrcode_data");

        // The QR payload carries the Wi-Fi passphrase, so its content is not logged
        Logger.debug("getStringExtra qrcodeData: %s", TextUtils.isEmpty(qrcodeData) ? qrcodeData : "***");

        // The URI is read only when the extra is empty. extractQrData returns an empty string for
        // a wrong scheme and null for an invalid record, and the isEmpty check below stops both.
        if(TextUtils.isEmpty(qrcodeData) && intent.getData() != null) {
            qrcodeData = extractQrData(intent);
            Logger.debug("handleQrcodeIntent qrcodeData: %s", TextUtils.isEmpty(qrcodeData) ? qrcodeData : "***");
        }

        WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
        // Processing goes on only when this returns true and a record is present.
        boolean permissionsGranted = PermissionLists.requestPermissionsIfMissing(this, PermissionLists.getRequiredPermissions(), permissionLauncher);
        if (!permissionsGranted || TextUtils.isEmpty(qrcodeData)) {
            return;
        }

        // With Wi-Fi off, the enable prompt is shown and the record is not used.
        if (wifiManager != null && !wifiManager.isWifiEnabled()) {
            DialogHelper.showWifiDialog(this, true);
            return;
        }

        WifiConfig config =
                new Gson().fromJson(qrcodeData, WifiConfig.class);

        // Below Q nothing more happens. Direct-connect records are handled here, without touching
        // the connect type; isQr=true then makes connectToWifi skip its own direct-connect branch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            UpdateChecker.getInstance().enabled = false;
            if (config.isDirectConnect()) {
                resultFragment.connectToHostAddress(config.getIp(), true);
                return;
            }

            connectToWifi(config, false, true);
        }
    }

    /**
     * A single 200 ms pulse at default amplitude, used as feedback that a tag was read.
     */
    private void vibrateDevice() {
        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        if (vibrator != null) {
            vibrator.vibrate(VibrationEffect.createOneShot(200, VibrationEffect.DEFAULT_AMPLITUDE));
        }
    }

    /**
     * Returns null rather than a future when Wi-Fi is off, and connectToWifi takes that as the cue
     * to close the prompt. An unsupported security type gets a future that is already completed
     * with null. Otherwise a callback is registered, and the first of onAvailable, onLost or
     * onUnavailable completes the returned future.
     */
    private CompletableFuture<String> requestWifiNetwork(WifiConfig config) {
        CompletableFuture<String> future = new CompletableFuture<>();
        ConnectivityManager connectivityManager =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            WifiManager wifiManager = (WifiManager) getApplicationContext()
                    .getSystemService(WIFI_SERVICE);

            if (wifiManager != null && !wifiManager.isWifiEnabled()) {
                return null;
            }
        }

        // Only the group names OPEN, WPA2 and WPA3 build a specifier; any other name ends at the
        // default case.
        String security_type = ShareUtils.securityTypeName(config.getEncryption());

        WifiNetworkSpecifier.Builder builder = WifiSpecifierFactory.newBuilder();
        String ssid = config.getSsid();
        String passphrase = config.getPassword();

        // The SSID is set for every type; an open network adds nothing further.
        builder.setSsid(ssid);

        switch (security_type) {
            case "OPEN":
                Logger.debug("Security type group is %s", security_type);
                break;

            case "WPA2":
                // A null passphrase leaves the builder without one, and the request goes ahead.
                if (passphrase != null) {
                    builder.setWpa2Passphrase(passphrase);
                }

                break;

            case "WPA3":
                if (passphrase != null) {
                    builder.setWpa3Passphrase(passphrase);
                }

                break;

            default:
                Logger.debug("Security type group is %s", security_type);
                // Completing right away makes the caller's thenAccept run on this thread with a
                // null ip, so applyWifiResult returns at once.
                future.complete(null);
                return future;
        }

        WifiNetworkSpecifier wifiNetworkSpecifier = builder.build();

        // The request asks for Wi-Fi transport, not restricted and trusted, and matches the
        // specifier. For specifier requests the system shows its own network confirmation to the
        // user.
        NetworkRequest networkRequest = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_TRUSTED)
                .setNetworkSpecifier(wifiNetworkSpecifier)
                .build();

        networkCallback = new ConnectivityManager.NetworkCallback() {
            // Only the first of the three callbacks acts; later calls just log. The future is
            // therefore completed once, and a network that comes back after a loss is ignored.
            final AtomicBoolean handled = new AtomicBoolean(false);

            // Clears any earlier process binding, waits 300 ms, binds to the new network and waits
            // again, then completes with the record's IP so that later sockets use this network.
            // An interrupt or runtime failure completes the future with null.
            private void bindAndComplete(Network network, CompletableFuture<String> future, WifiConfig config) {
                try {
                    ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

                    if (cm != null) {
                        cm.bindProcessToNetwork(null);
                        Thread.sleep(300);
                        cm.bindProcessToNetwork(network);
                        Thread.sleep(300);
                    }

                    future.complete(config.getIp());

                } catch (RuntimeException | InterruptedException e) {
                    Logger.exception(e);
                    future.complete(null);
                }
            }

            @Override
            public void onAvailable(@NonNull Network network) {
                super.onAvailable(network);

                Logger.error("onAvailable:%s", network);
                if (!handled.compareAndSet(false, true)) {
                    Logger.warn("onAvailable: Callback was already handled");
                    return;
                }

                Logger.debug("onAvailable: Processing.");

                // Binding sleeps for about 600 ms, so it runs on a new pool thread instead of the
                // callback thread.
                ExecutorService executor = Executors.newCachedThreadPool();
                executor.submit(() -> bindAndComplete(network, future, config));
            }

            @Override
            public void onLost(@NonNull Network network) {
                if (!handled.compareAndSet(false, true)) {
                    Logger.warn("onLost: Callback was already handled");
                    return;
                }

                Logger.error("onLost");
                // A loss that arrives before availability completes the future with null, so
                // applyWifiResult leaves everything as it was.
                future.complete(null);
                super.onLost(network);
            }

            @Override
            public void onUnavailable() {
                super.onUnavailable();
                Logger.error("onUnavailable");

                if (!handled.compareAndSet(false, true)) {
                    Logger.warn("onUnavailable: Callback was already handled");
                    return;
                }

                Logger.debug("onUnavailable: Processing.");
                // Closes any open dialog and shows a short toast before completing the future with
                // null.
                DialogHelper.dismissDialog();
                ToastUtil.showToast(SearchActivity.this, "onUnavailable", Toast.LENGTH_SHORT);
                future.complete(null);
            }
        };

        if (connectivityManager != null) {
            connectivityManager.requestNetwork(networkRequest, networkCallback);
        }

        return future;
    }

    /**
     * Fragment transactions have to run on the main thread; this lets NFC and executor threads
     * show a fragment.
     */
    private void showFragmentOnUi(Fragment fragment, String tag, boolean addToBack) {
        runOnUiThread(() -> showFragment(addToBack, fragment, tag));
    }

    private void showSearchFragment() {
        // The new fragment gets the toolbar and launchQrScanner, which it uses to start a scan.
        resultFragment = SearchFragment.newInstance(toolbar, this::launchQrScanner);
        showFragmentOnUi(resultFragment, "search", false);
    }

    private void requestPermissions() {
        PermissionLists.requestPermissionsIfMissing(this, PermissionLists.getRequiredPermissions(), permissionLauncher);
    }

    private void initDefaults() {
        // Only when the application is not kept alive are the default request code and the
        // reconnect state restored; a kept-alive session keeps both.
        if (!MyApplication.getInstance().keepAlive) {
            RequestCodeHolder.getInstance()
                .setRequestCode(RequestCodeHolder.getInstance().getDefaultRequestCode());
            AppConfig.getInstance().resetReconnect();
        }
    }

    private void connectToWifi(WifiConfig config, boolean isNfc, boolean isQr) {
        // Direct-connect records skip the network request, except on the intent path (isQr), and
        // they clear the connect type with an empty SSID.
        if (config.isDirectConnect() && !isQr) {
            resultFragment.connectToHostAddress(config.getIp(), true);
            WifiConnectHelper.setConnectType("", false);
            return;
        }

        // Below Q nothing happens. A null future means Wi-Fi was off, so the prompt is hidden on
        // the UI thread.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            CompletableFuture<String> ipFuture = requestWifiNetwork(config);
            if (ipFuture != null) {
                ipFuture.thenAccept(ip -> applyWifiResult(isNfc, config, ip));
            } else {
                runOnUiThread(this::hideWifiPrompt);
            }
        }
    }

    private String extractQrData(Intent intent) {
        Logger.debug("handleQrcodeIntent");
        Uri data = intent.getData();

        // Only URIs with the "instashare2" scheme are accepted; anything else returns an empty
        // string.
        if (data == null || !Objects.equals(data.getScheme(), "instashare2")) {
            Logger.warn("data:" + data + ", return");
            return "";
        }

        // The record is taken from the URI host, validated, then serialized back to JSON so the
        // caller handles it in the same form as the extra.
        WifiConfig wifiConfig = parseWifiConfig(data.getHost());
        return wifiConfig == null ? null : new Gson().toJson(wifiConfig);
    }

    private void initToolbar() {
        toolbar = new ToolbarController(this);
    }

    private void hideWifiPrompt() {
        DialogHelper.showWifiDialog(this, false);
    }

    public SearchActivity() {
    }

    // The first byte gives the length of a prefix that is skipped; the rest is UTF-8 text
    public String readNdefText(final byte[] bytes) {
        // A byte above 127 reads as negative and is rejected, as is a length longer than the rest
        // of the payload; an empty array makes getByte throw. Example: payload {2,'e','n','h','i'}
        // skips two bytes and returns "hi", of length 5-1-2.
        final byte langSize = Array.getByte(bytes, 0);
        if (langSize < 0 || langSize > bytes.length - 1) {
            throw new ArrayIndexOutOfBoundsException("prefix length " + langSize + " exceeds payload length " + bytes.length);
        }
        final byte[] langBytes = new byte[langSize];
        System.arraycopy(bytes, 1, langBytes, 0, langSize);

        final byte[] textBytes = new byte[bytes.length - 1 - langBytes.length];
        System.arraycopy(bytes, 1 + langSize, textBytes, 0, textBytes.length);
        return new String(textBytes, StandardCharsets.UTF_8);
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        FragmentManager fm = getSupportFragmentManager();
        Fragment currentFragment = fm.findFragmentById(R.id.fragment_container);
        // Only a SearchFragment that is currently shown is rebuilt; any other fragment in the
        // container stays as it is.
        if (currentFragment instanceof SearchFragment) {
            showSearchFragment();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passing null discards the saved state, so earlier fragments are not restored and
        // showSearchFragment always creates a fresh one.
        super.onCreate(null);
        Logger.debug("onCreate");
        SocketClient.getInstance().resetConnectionAsync();
        // Screens that are not large are locked to portrait.
        if (!AppConfig.getInstance().isScreenLarge()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.activity_search);
        // The toolbar must exist before showSearchFragment hands it to the fragment, and
        // resultFragment must be set before handleIncomingIntent can use it.
        initToolbar();
        AppInitializer.init();
        requestPermissions();
        showSearchFragment();
        initDefaults();
        handleIncomingIntent(getIntent());
    }

    @Override
    protected void onDestroy() {
        // Releases the process binding to the requested network and unregisters the last network
        // callback.
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (cm != null) {
            cm.bindProcessToNetwork(null);
            if (networkCallback != null) {
                cm.unregisterNetworkCallback(networkCallback);
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(@NonNull Intent intent) {
        super.onNewIntent(intent);
        Logger.debug("onNewIntent");
        // setIntent makes getIntent return the newest intent, which is then handled like the
        // launch intent.
        setIntent(intent);
        handleIncomingIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        NfcManager nfcManager = (NfcManager) getSystemService(Context.NFC_SERVICE);
        if (nfcManager != null) {
            NfcAdapter nfcAdapter = nfcManager.getDefaultAdapter();
            if (nfcAdapter != null) {
                // Reader mode stays on only while the activity is in the foreground, matching the
                // enable call in onResume.
                nfcAdapter.disableReaderMode(this);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        NfcManager nfcManager = (NfcManager) getSystemService(Context.NFC_SERVICE);
        if (nfcManager != null) {
            NfcAdapter nfcAdapter = nfcManager.getDefaultAdapter();
            if (nfcAdapter != null) {
                // Settings visibility follows whether NFC is switched on.
                toolbar.setSettingsVisible(nfcAdapter.isEnabled());
                Bundle options = new Bundle();
                // Checks every 3000 ms whether the tag is still present. The flags cover all tag
                // technologies and mute platform sounds, and vibrateDevice gives the feedback
                // instead.
                int presenceCheckDelay = 3000;
                options.putInt(NfcAdapter.EXTRA_READER_PRESENCE_CHECK_DELAY, presenceCheckDelay);
                nfcAdapter.enableReaderMode(this,
                        this,
                        NfcAdapter.FLAG_READER_NFC_A |
                        NfcAdapter.FLAG_READER_NFC_B |
                        NfcAdapter.FLAG_READER_NFC_F |
                        NfcAdapter.FLAG_READER_NFC_V |
                        NfcAdapter.FLAG_READER_NFC_BARCODE |
                        NfcAdapter.FLAG_READER_NO_PLATFORM_SOUNDS,
                        options);
            }
        }
    }

    @Override
    public void onTagDiscovered(Tag tag) {
        // The reader callback runs off the main thread, so all UI work here is posted with
        // runOnUiThread.
        if (!isAndroidQOrLater) {
            runOnUiThread(() -> Toast.makeText(this, "not support change network", Toast.LENGTH_SHORT).show());
            Logger.error("not support change network");
            return;
        }
        // Tags are ignored until SocketClient reports its connection ready.
        if (!SocketClient.getInstance().isConnectionReady()) {
            return;
        }
        Logger.debug("NFC tag discovered");
        WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);

        if (wifiManager != null && !wifiManager.isWifiEnabled()) {
            runOnUiThread(this::showEnableWifiDialog);
            return;
        }

        try {
            // Ndef.get returns null for a tag without NDEF support, and getCachedNdefMessage can
            // return null; the NullPointerException that follows is caught below.
            Ndef ndef = Ndef.get(tag);
            NdefMessage message = ndef.getCachedNdefMessage();

            NdefRecord[] records = message.getRecords();
            vibrateDevice();

            // Each record is unwrapped, decrypted and parsed in turn. A record with NFC disabled
            // shows a dialog and stops the loop, each valid record starts a connection, and the
            // first invalid record schedules a reset and ends the loop.
            for (NdefRecord record : records) {
                byte[] payload = record.getPayload();
                String v = readNdefText(payload);

                String qrcodeData = CryptoUtil.decrypt(v);
                WifiConfig config =
                        new Gson().fromJson(qrcodeData, WifiConfig.class);

                if (config != null && config.getIsNfcEnabled() == false) {
                    Logger.debug("getIsNfcEnabled false");
                    runOnUiThread(this::showEnableNfcDialog);
                    return;
                }

                if (config != null && config.isValid()) {
                    Logger.debug("wifi config ip= %s", config.getIp());
                    Logger.debug("wifi config encryption= %s", config.getEncryption());
                    Logger.debug("wifi config ssid= %s", config.getSsid());

                    connectToWifi(config, true, false);
                } else {
                    Logger.debug("wifi config is null or information is not valid");

                    scheduleNfcReset();
                    runOnUiThread(this::dismissWifiDialog);
                    break;
                }
            }
        } catch (NullPointerException | JsonSyntaxException | ArrayIndexOutOfBoundsException | StringIndexOutOfBoundsException e) {
            Logger.error("nfc format error = %s", e.getMessage());
            scheduleNfcReset();
        }
    }

    /**
     * Waits two seconds on a new pool thread, then resets the socket client's status
     * asynchronously; an interrupted sleep is logged and the reset still runs.
     */
    public void scheduleNfcReset() {
        ExecutorService executor = Executors.newCachedThreadPool();
        executor.submit(() -> {
            try {
                Thread.sleep(2000);
            } catch (IllegalArgumentException | InterruptedException e) {
                Logger.exception(e);
            }
            SocketClient.getInstance().resetStatusAsync();
        });
    }
}
