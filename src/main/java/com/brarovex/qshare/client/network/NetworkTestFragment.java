/*
 * Runs a staged network check against a host whose IP and name come from the fragment arguments,
 * showing each result as a row in a RecyclerView and moving one shared progress bar. onCreate
 * starts the HTTP service, sets up Wi-Fi Direct when the device allows it, and starts
 * NetworkTester. Its reply callback starts the ping test. The ping test's end starts the speed
 * test, whose end starts the port scan, so each stage is chained through listener callbacks rather
 * than called in sequence. Wi-Fi Direct peer discovery runs beside these stages and only records
 * in miracastFound whether the decrypted peer address was seen; the port scan reads that flag for
 * its Miracast P2P row. The tester callbacks post their view changes through runOnUiThread after
 * checking that an activity is attached, and onDestroy stops each tester, unregisters the receiver
 * and stops the service.
 */
package com.brarovex.qshare.client.network;

import app.cast.AppConfig;
import app.cast.ToolbarController;
import app.common.CryptoUtil;
import app.common.DialogHelper;
import app.common.PrefsStore;
import logging.Logger;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pManager.PeerListListener;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brarovex.qshare.R;
import com.brarovex.qshare.httpserver.HttpService;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Objects;

public class NetworkTestFragment extends Fragment implements View.OnClickListener {

    private Button stopButton;
    private Button startButton;

    private ProgressBar progressBar;
    private TextView progressText;
    private ResultAdapter resultAdapter;

    private ToolbarController toolbarController;
    private NetworkTester networkTester;
    private PingTester pingTest;
    private SpeedTester speedTest;
    private DeviceSearcher deviceSearcher;

    /**
     * Target host IP read from the "ip" argument in onCreate. The ping, speed and NetworkTester
     * stages and the DeviceSearcher are all given it, and it is shown in target_address.
     */
    private String hostIp;
    /**
     * This device's address. It is set from the hostIp reported by each NetworkTester reply, or
     * looked up by getLocalIpAddress when buildTestUrl finds it still null.
     */
    private String localIp;
    private String deviceName;
    /**
     * Wi-Fi Direct address of the peer to look for. It changes only when a reply carries a
     * non-empty encrypted name, and discovery is started only while it is non-empty.
     */
    private String peerAddress = "";
    /**
     * Outcome of the last discovery, read by the port scan for its Miracast P2P row. It is written
     * only through setMiracastFound.
     */
    private boolean miracastFound = false;

    private WifiP2pManager p2pManager;
    /**
     * Non-null only when every check in initWifiDirect passed; startDiscovery uses this as its
     * sign that Wi-Fi Direct is usable.
     */
    private WifiP2pManager.Channel p2pChannel;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private WifiDirectReceiver peerReceiver;
    private ImageView logoView;
    /**
     * Set when a peer list contains peerAddress. The timeout reports a miss only while this is
     * still false, and startDiscovery clears it for each new run.
     */
    private boolean targetFound = false;
    /**
     * Kept as one Runnable instance so onPeersAvailable can cancel exactly the callback that
     * startDiscovery posted; removeCallbacks matches by instance, so a fresh lambda would not
     * cancel it.
     */
    private final Runnable discoveryTimeout = this::onDiscoveryTimeout;
    /**
     * Handed to WifiDirectReceiver, which passes it to requestPeers, so every fetched peer list
     * ends up in onPeersAvailable.
     */
    private final PeerListListener peerListListener = this::onPeersAvailable;

    // Resizes the logo for portrait or landscape
    private void updateLogoLayout(ImageView view, boolean isPortrait) {
        if (view == null) return;
        if (isPortrait) {
            // Width and height are 0, meaning match constraint. The view is pinned to the parent's
            // start, end and top, with a bias just under 0.5 that leans it slightly toward the
            // start edge.
            ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(0, 0);
            params.topMargin = (int) getResources().getDimension(R.dimen.network_logo_top_margin);
            params.dimensionRatio = "3:2";
            params.matchConstraintPercentWidth = 0.7f;

            params.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
            params.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
            params.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;

            params.horizontalBias = 0.495f;
            view.setLayoutParams(params);
        } else {
            // Landscape sets a height percent in place of the 3:2 ratio; the top margin, width
            // percent, anchors and bias are the same as in the portrait branch.
            ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(0, 0);
            params.topMargin = (int) getResources().getDimension(R.dimen.network_logo_top_margin);
            params.matchConstraintPercentWidth = 0.7f;
            params.matchConstraintPercentHeight = 0.4f;

            params.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
            params.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
            params.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;

            params.horizontalBias = 0.495f;
            view.setLayoutParams(params);
        }
    }

    /**
     * Fine location is required on every API level, and from API 33 NEARBY_WIFI_DEVICES must also
     * be granted. Both discoverPeers and requestPeers are skipped unless this returns true.
     */
    private boolean hasLocationPermission() {
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.NEARBY_WIFI_DEVICES) == PackageManager.PERMISSION_GRANTED;
        }
        return true;
    }

    /**
     * Paired with stopHttpService in onDestroy; with no attached context nothing is started.
     */
    private void startHttpService() {
        Context context = getContext();
        if (context != null) {
            Intent intent = new Intent(context, HttpService.class);
            context.startService(intent);
        }
    }

    private void startDiscovery() {
        targetFound = false;
        // Without Wi-Fi Direct (p2pChannel is set only when initWifiDirect succeeded) or without
        // permission nothing is started and miracastFound keeps its previous value, false by
        // default.
        if (p2pChannel == null || !hasLocationPermission()) return;
        // This listener only reports whether discovery started. Found peers arrive later as a
        // WIFI_P2P_PEERS_CHANGED_ACTION broadcast to WifiDirectReceiver, which fetches them into
        // onPeersAvailable.
        p2pManager.discoverPeers(p2pChannel, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                Logger.d("Discovery Started");
                // The timeout is armed only after a successful start. If no matching peer cancels
                // it within 10 000 ms, onDiscoveryTimeout records a miss.
                mainHandler.postDelayed(discoveryTimeout, 10 * 1000);
            }

            @Override
            public void onFailure(int reasonCode) {
                Logger.d("Discovery Failed: %s", reasonCode);
                // A failed start records a miss at once, without waiting for the timeout.
                setMiracastFound(false);
            }
        });
    }

    /**
     * Returns a broadcast address, not this device's own IP: either the stored setting or the
     * Wi-Fi subnet's broadcast address. onReplyReceived passes the result to DeviceSearcher.
     */
    @NonNull
    private String getWifiIpAddress() {
        // The broadcast address setting, when set, takes the place of the Wi-Fi subnet's.
        String setting = PrefsStore.getBroadcastAddress(requireContext(), null);
        if (setting != null) {
            return setting;
        }
        WifiManager wifiManager = (WifiManager) requireActivity().getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
        int ip = dhcpInfo.ipAddress;
        int mask = dhcpInfo.netmask;
        int broadcast = (ip & mask) | (~mask);
        byte[] quads = new byte[4];
        // DhcpInfo packs the first octet into the lowest byte, so bytes are taken lowest first and
        // quads ends up in dotted order.
        for (int i = 0; i < 4; i++) {
            quads[i] = (byte) (broadcast >> (i * 8));
        }
        try {
            InetAddress inetAddress = InetAddress.getByAddress(quads);
            return inetAddress.getHostAddress();
        } catch (Exception e) {
            // On any lookup error the limited broadcast address is returned instead.
            return "255.255.255.255";
        }
    }

    private boolean isMiracastFound() {
        return miracastFound;
    }

    /**
     * Each failed check logs a reason and returns false. p2pManager can be set even when
     * p2pChannel stays null, and onCreate registers the peer receiver only when this returns true.
     */
    private boolean initWifiDirect() {
        Context context = requireContext();
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_WIFI_DIRECT)) {
            Logger.e("Wi-Fi Direct is not supported by this device.");
            return false;
        }
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) {
            Logger.e("Cannot get Wi-Fi system service.");
            return false;
        }
        if (!wifiManager.isWifiEnabled()) {
            Logger.e("Wi-Fi is off.");
            return false;
        }
        if (!wifiManager.isP2pSupported()) {
            Logger.e("Wi-Fi Direct is not supported by the hardware.");
            return false;
        }
        p2pManager = (WifiP2pManager) context.getSystemService(Context.WIFI_P2P_SERVICE);
        if (p2pManager == null) {
            Logger.e("Cannot get Wi-Fi Direct system service.");
            return false;
        }
        // A null third argument means no channel listener is set; channel callbacks run on the
        // main looper.
        p2pChannel = p2pManager.initialize(context, Looper.getMainLooper(), null);
        if (p2pChannel == null) {
            Logger.e("Cannot initialize Wi-Fi Direct.");
            return false;
        }
        return true;
    }

    /**
     * Four actions are registered, but the receiver acts only on peer changes and logs connection
     * changes; state and this-device changes reach it and are ignored.
     */
    private void registerPeerReceiver() {
        IntentFilter p2pFilter = new IntentFilter();
        p2pFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
        p2pFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
        p2pFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        p2pFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
        peerReceiver = new WifiDirectReceiver(p2pManager, p2pChannel, peerListListener);
        // From API 33 the receiver is registered as not exported, so broadcasts sent by other apps
        // do not reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requireContext().registerReceiver(peerReceiver, p2pFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            requireContext().registerReceiver(peerReceiver, p2pFilter);
        }
    }

    /**
     * Runs 10 s after a successful discovery start unless a match removed it first; it writes
     * false only when no target was seen.
     */
    private void onDiscoveryTimeout() {
        if (!targetFound) {
            Logger.warn("Discovery timeout, no target device found.");
            setMiracastFound(false);
        }
    }

    /**
     * Called with each fresh peer list. On a case-insensitive address match it sets targetFound
     * and cancels the pending timeout before recording success, so a later timeout cannot
     * overwrite the result. miracastFound is written only while the fragment is added. The loop
     * continues after a match, so a repeated entry just repeats the same steps.
     */
    private void onPeersAvailable(WifiP2pDeviceList newPeers) {
        for (WifiP2pDevice device: newPeers.getDeviceList()) {
            if (device.deviceAddress.equalsIgnoreCase(peerAddress)) {
                Logger.d("miracast discovery success");
                targetFound = true;
                if (mainHandler != null && discoveryTimeout != null) {
                    mainHandler.removeCallbacks(discoveryTimeout);
                }
                if (isAdded()) {
                    setMiracastFound(true);
                }
            }
            // Peer logging is only on in the release-logger build type
            if ("release".equals("release-logger")) {
                Logger.d("Discovery: %s", device.deviceAddress + ", deviceName: " + device.deviceName);
            }
        }
    }

    private void showIdleState() {
        // In the idle state the progress bar leaves the layout (GONE), start is shown, and stop is
        // hidden but keeps its space (INVISIBLE).
        progressBar.setVisibility(View.GONE);
        startButton.setVisibility(View.VISIBLE);
        stopButton.setVisibility(View.INVISIBLE);
    }

    private void showProgressState() {
        // In the running state this is reversed, and start is removed from the layout.
        progressBar.setVisibility(View.VISIBLE);
        startButton.setVisibility(View.GONE);
        stopButton.setVisibility(View.VISIBLE);
    }

    /**
     * Use this factory. toolbarController is assigned only here, and onCreate calls it at once
     * through setupToolbar.
     */
    public static NetworkTestFragment newInstance(ToolbarController toolbarController) {
        NetworkTestFragment instance = new NetworkTestFragment();
        instance.toolbarController = toolbarController;
        return instance;
    }

    /**
     * This is the only writer of miracastFound. It is called after a failed discovery start, after
     * the timeout, and after a peer match.
     */
    private void setMiracastFound(boolean isFound) {
        miracastFound = isFound;
    }

    private void showIdleStateOnUi() {
        // With no attached activity the state change is dropped rather than posted.
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(this::showIdleState);
    }

    private void showProgressStateOnUi() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(this::showProgressState);
    }

    /**
     * Registers this fragment as the badge handler, so toolbar_badge_icon clicks reach onClick
     * along the same path as the close button; the right icon is switched off.
     */
    private void setupToolbar() {
        toolbarController.showTitleOnly(getString(R.string.network_status_settings));
        toolbarController.setRightIconAction(false, null);
        toolbarController.setBadgeAction(true, this);
    }

    /**
     * backToMain decides whether confirming the notice also pops the top back-stack entry; with an
     * empty back stack only the dialog is dismissed.
     */
    private void showResultDialog(boolean backToMain) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(() -> {
            DialogHelper.showNoticeDialog(activity, v -> {
                DialogHelper.dismissDialog();
                FragmentManager fragmentManager = activity.getSupportFragmentManager();
                if (fragmentManager.getBackStackEntryCount() > 0 && backToMain) {
                    fragmentManager.popBackStack();
                }
            });
        });
    }

    @Override
    @SuppressLint("NonConstantResourceId")
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.close_button:
            case R.id.toolbar_badge_icon:
                // Close and the toolbar badge share this path. Ping and the port searcher are
                // stopped and their references cleared before leaving; the speed test and
                // NetworkTester are left running until onDestroy.
                stopPingTest();
                stopDeviceSearcher();
                if (getParentFragmentManager().getBackStackEntryCount() > 0) {
                    getParentFragmentManager().popBackStack();
                }
                AppConfig.getInstance().resetReconnect();
                break;
            case R.id.start_button:
                // Reuses the NetworkTester built in onCreate. Results come back only through
                // networkTestCallback, which starts the chain of stages again.
                networkTester.start(hostIp);
                showProgressStateOnUi();
                break;
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only landscape and portrait change the logo layout, and unlike onCreateView this path
        // does not check isScreenLarge.
        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                Logger.d("in landscape");
                updateLogoLayout(logoView, false);
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                Logger.d("in portrait");
                updateLogoLayout(logoView, true);
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, hostIp and deviceName stay null and every tester is built with a null
        // host.
        if (getArguments() != null) {
            hostIp = getArguments().getString("ip");
            deviceName = getArguments().getString("name");
        }
        setupToolbar();
        startHttpService();
        // A Wi-Fi Direct failure does not stop the tests. miracastFound then stays false, so the
        // Miracast P2P row later reads as failed.
        if (initWifiDirect()) {
            registerPeerReceiver();
        }
        // SpeedTester is built now but started only when the ping test finishes.
        speedTest = new SpeedTester(hostIp, speedTestCallback);
        networkTester = new NetworkTester(requireActivity(), networkTestCallback);
        // initialize is called before start, and the first check begins here without a press on
        // start_button.
        networkTester.initialize();
        networkTester.start(hostIp);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_network_check, container, false);
        stopButton = view.findViewById(R.id.close_button);
        stopButton.setOnClickListener(NetworkTestFragment.this);
        startButton = view.findViewById(R.id.start_button);
        startButton.setOnClickListener(NetworkTestFragment.this);
        TextView targetAddress = view.findViewById(R.id.target_address);
        targetAddress.setText(hostIp);
        TextView deviceNameView = view.findViewById(R.id.device_name);
        // The name is wrapped in parentheses: "TV" shows as "(TV)", and a missing name shows as
        // "(null)".
        deviceNameView.setText(String.format("(%s)", deviceName));
        progressBar = view.findViewById(R.id.progress_bar);
        progressText = view.findViewById(R.id.progress_text);
        resultAdapter = new ResultAdapter(getActivity());
        RecyclerView rvResult = view.findViewById(R.id.rv_result);
        rvResult.setAdapter(resultAdapter);
        rvResult.setLayoutManager(new LinearLayoutManager(getActivity()));
        logoView = view.findViewById(R.id.iv_logo);

        // The logo is laid out in code only on large screens; other screens keep the inflated
        // layout.
        if (AppConfig.getInstance().isScreenLarge()) {
            boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
            updateLogoLayout(logoView, isPortrait);
        }
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (pingTest != null) {
            pingTest.stopPing();
        }

        if (deviceSearcher != null) {
            deviceSearcher.shutdown();
        }

        if (speedTest != null) {
            speedTest.stopTest();
        }
        if (networkTester != null) {
            networkTester.shutdown();
        }
        // peerReceiver is non-null only if registerPeerReceiver ran, so unregistering is skipped
        // when Wi-Fi Direct was unavailable.
        if (peerReceiver != null) {
            requireContext().unregisterReceiver(peerReceiver);
        }

        stopHttpService();
    }

    private void startPingTest() {
        PingListener pingCallback = new PingListener() {

            // Adapter positions of the four result rows. onStarted records them and onProgress
            // uses them to replace each row in place.
            private int avgLatencyRow;
            private int jitterRow;
            private int packetLossRow;
            private int maxLatencyRow;

            @Override
            public void onStarted() {
                Activity activity = getActivity();
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(() -> {
                    // Clears earlier results so a rerun starts from an empty list, then adds a
                    // header and four placeholder rows.
                    resultAdapter.clearItems();
                    stopButton.setVisibility(View.VISIBLE);
                    startButton.setVisibility(View.INVISIBLE);
                    progressBar.setVisibility(View.VISIBLE);
                    toolbarController.showTitleOnly(getString(R.string.network_status_settings));
                    String headerString = activity.getString(R.string.network_checking);
                    resultAdapter.addItem(new ResultItem(1000, headerString));
                    String avgLatency = activity.getString(R.string.network_avg_latency);
                    avgLatencyRow = resultAdapter.addItem(new ResultItem(1002, avgLatency, "", false));
                    String jitter = activity.getString(R.string.network_jitter);
                    jitterRow = resultAdapter.addItem(new ResultItem(1002, jitter, "", false));
                    String packetLoss = activity.getString(R.string.network_packet_loss);
                    String lossUnit = getString(R.string.network_loss_unit, 0, "%");
                    packetLossRow = resultAdapter.addItem(new ResultItem(1002, packetLoss, lossUnit, false));
                    String maxLatency = activity.getString(R.string.network_max_latency);
                    String latencyUnit = getString(R.string.network_latency_unit, 0);
                    maxLatencyRow = resultAdapter.addItem(new ResultItem(1002, maxLatency, latencyUnit, false));
                });
            }

            @Override
            public void onFinished() {
                Logger.d("Ping Finished");
                // The speed test starts before the activity check, so it starts even if the
                // fragment has been detached by then.
                speedTest.startTest();
                Activity activity = getActivity();
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(() -> {
                    // An item of type 1003 with no text is appended after each of the ping and
                    // throughput stages.
                    resultAdapter.addItem(new ResultItem(1003));
                });
            }

            @Override
            public void onProgress(Integer percent, Integer avgDelay, Integer jitter, Integer maxDelay, Integer loss, boolean isHighLoss, boolean isHighLatency) {
                Logger.d("Ping Progress = %d", percent);
                Activity activity = getActivity();
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(() -> {
                    String progressString = activity.getString(R.string.network_ping_progress, percent, "%");
                    progressText.setText(progressString);
                    // Ping fills the first tenth of the bar: 45% gives 4 and 100% gives 10, where
                    // the throughput stage takes over.
                    progressBar.setProgress(percent / 10);
                    String avgLatency = activity.getString(R.string.network_avg_latency);
                    resultAdapter.setItem(new ResultItem(1002, avgLatency, avgDelay.toString(), false), avgLatencyRow);
                    String jitterString = activity.getString(R.string.network_jitter);
                    resultAdapter.setItem(new ResultItem(1002, jitterString, jitter.toString(), false), jitterRow);
                    String packetLoss = activity.getString(R.string.network_packet_loss);
                    String lossUnit = activity.getString(R.string.network_loss_unit, loss, "%");
                    // Loss is flagged when isHighLoss is set, and max latency when isHighLatency is set.
                    resultAdapter.setItem(new ResultItem(1002, packetLoss, lossUnit, isHighLoss), packetLossRow);
                    String maxLatency = activity.getString(R.string.network_max_latency);
                    String latencyUnit = activity.getString(R.string.network_latency_unit, maxDelay);
                    resultAdapter.setItem(new ResultItem(1002, maxLatency, latencyUnit, isHighLatency), maxLatencyRow);
                });
            }
        };
        // Each run builds a new PingTester; stopPingTest stops it and drops the reference.
        pingTest = new PingTester(hostIp, pingCallback);
        pingTest.startPing();
    }

    private void stopHttpService() {
        Context context = getContext();
        if (context != null) {
            Intent intent = new Intent(context, HttpService.class);
            context.stopService(intent);
        }
    }

    private void stopPingTest() {
        // Clearing pingTest after stopping means a second close, or onDestroy afterwards, does not
        // stop it twice.
        if (pingTest == null) {
            return;
        }
        pingTest.stopPing();
        pingTest = null;
    }

    private void stopDeviceSearcher() {
        if (deviceSearcher == null) {
            return;
        }
        deviceSearcher.shutdown();
        deviceSearcher = null;
    }

    private String buildTestUrl() {
        if (localIp == null) {
            localIp = getLocalIpAddress();
        }
        return "http://" + localIp + ":8080/testUrl/" + 1;
    }

    private final NetworkTester.BroadcastCallback networkTestCallback = new NetworkTester.BroadcastCallback() {

        @Override
        public void onStarted() {

        }

        @Override
        public void onTimeout() {
            // Confirming the warning also leaves this screen when the back stack has an entry.
            FragmentActivity activity = getActivity();
            if (activity == null) {
                return;
            }
            activity.runOnUiThread(() -> {
                DialogHelper.showWarningDialog(activity, v -> {
                    DialogHelper.dismissDialog();
                    FragmentManager fragmentManager = activity.getSupportFragmentManager();
                    if (fragmentManager.getBackStackEntryCount() > 0) {
                        fragmentManager.popBackStack();
                    }
                });
            });

        }

        @Override
        public void onReplyReceived(boolean success, boolean isNotHost, String hostIp, String encryptName) {
            // The reply's hostIp parameter shadows the field and becomes localIp. The target host
            // for DeviceSearcher is still read from the field through NetworkTestFragment.this.
            localIp = hostIp;
            if (!Objects.equals(encryptName, "")) {
                // A non-empty encrypted name is decrypted into peerAddress; otherwise the address
                // from an earlier reply is kept.
                peerAddress = CryptoUtil.decrypt(encryptName);
            }
            if (success) {
                if (!Objects.equals(peerAddress, "")) {
                    // Discovery runs beside the ping test; its outcome is read only when the port
                    // scan reaches the Miracast P2P row.
                    startDiscovery();
                }
                startPingTest();
                // The searcher is only built here, with the subnet broadcast address and the
                // target host; the end of the speed test starts it.
                deviceSearcher = new DeviceSearcher(getWifiIpAddress(), NetworkTestFragment.this.hostIp, portTestCallback);
            } else {
                // On failure no stage starts. The screen returns to idle, and confirming the
                // notice pops back only when isNotHost is false.
                showIdleStateOnUi();
                showResultDialog(!isNotHost);
            }
        }
    };

    private final ScanListener portTestCallback = new ScanListener() {
        // Positions of the four group headers, which sit in this order in the list. nextIndex
        // keeps them current as rows are inserted above later headers.
        private int basicIndex;
        private int castIndex;
        private int miracastIndex;
        private int googleIndex;
        // Rows that failed in this scan; onFinished logs them and then empties the list.
        private ArrayList<ResultItem> failureCaseList = new ArrayList<>();
        private ResultItem basicItem;
        private ResultItem castItem;
        private ResultItem miracastItem;
        private ResultItem googleItem;

        // Returns the row below the group header of this port type and shifts the later headers down
        private int nextIndex(int type) {
            // With headers at 5, 6, 7 and 8, an item with any code other than 2001, 2002 or 2003
            // goes to the basic group: it returns 6 and moves the other headers to 7, 8 and 9. A
            // 2001 item next returns 8 and moves the last two headers to 9 and 10. Each call must
            // be followed by exactly one insert, as onDeviceFound does, and the newest row in a
            // group sits on top.
            int index;
            switch (type) {
                case 2001:
                    googleIndex++;
                    miracastIndex++;
                    index = castIndex;
                    break;
                case 2002:
                    googleIndex++;
                    index = miracastIndex;
                    break;
                case 2003:
                    index = googleIndex;
                    break;
                default:
                    googleIndex++;
                    miracastIndex++;
                    castIndex++;
                    index = basicIndex;
                    break;
            }
            return index + 1;
        }

        @Override
        public void onStarted() {
            Logger.d("--------Network test start--------");
            Activity activity = getActivity();
            if (activity == null) {
                return;
            }
            // Headers are added on the UI thread, where onDeviceFound also runs nextIndex and its
            // insert, so the stored positions and the adapter change together.
            activity.runOnUiThread(() -> {
                String progressString = activity.getString(R.string.network_port_progress, 0, "%");
                progressText.setText(progressString);
                String normalUsbPort = activity.getString(R.string.normal_usb_port);
                resultAdapter.addItem(new ResultItem(1000, normalUsbPort, null, false));
                basicItem = new ResultItem(1001, String.format("[%s]", "Basic communication port"));
                castItem = new ResultItem(1001, String.format("[%s]", "Casting & Synchronize back"));
                miracastItem = new ResultItem(1001, String.format("[%s]", "Miracast"));
                googleItem = new ResultItem(1001, String.format("[%s]", "Google Cast"));
                // addItem returns the new row's position, which becomes that group's header index.
                basicIndex = resultAdapter.addItem(basicItem);
                castIndex = resultAdapter.addItem(castItem);
                miracastIndex = resultAdapter.addItem(miracastItem);
                googleIndex = resultAdapter.addItem(googleItem);
            });
        }

        @Override
        public void onFinished() {
            Logger.d("--------Network test finish--------");
            // The port scan is the last stage, so the NetworkTester broadcast is stopped here.
            networkTester.stopBroadcast();
            Activity activity = getActivity();
            if (activity == null) {
                return;
            }
            activity.runOnUiThread(() -> {
                progressBar.setVisibility(View.GONE);
                startButton.setVisibility(View.VISIBLE);
                stopButton.setVisibility(View.INVISIBLE);
                toolbarController.showTitleOnly(getString(R.string.network_status_normal));
            });
            Logger.d("--------Network test failed result--------");
            // Each failed row's title is logged, then the list is emptied for the next run.
            for (int i = 0; i < failureCaseList.size(); i++) {
                Logger.warn("Network test failed: %s", failureCaseList.get(i).title);
            }
            failureCaseList.clear();
            failureCaseList = new ArrayList<>();
        }

        @Override
        public void onError() {
            // A scan error only resets the buttons and progress bar; rows already added stay in
            // the list.
            showIdleStateOnUi();
        }

        @Override
        public void onDeviceFound(int percent, ScanItem item) {
            Logger.d("port progress: %d", percent);
            Activity activity = getActivity();
            if (activity == null) {
                return;
            }
            activity.runOnUiThread(() -> {
                String progressString = activity.getString(R.string.network_port_progress, percent, "%");
                progressText.setText(progressString);
                // The port scan runs last and fills the bar from 50 to 100; 37% gives 68.
                progressBar.setProgress(50 + (percent / 2));
                String foundPortText = activity.getString(R.string.network_found_port, item.getProtocol(), item.getPort(), item.getDescription());
                String passString = activity.getString(R.string.network_pass);
                String failString = activity.getString(R.string.network_fail);
                int index = nextIndex(item.getGroup());
                // The Miracast group's port 0 entry is not a port probe: its pass or fail comes
                // from miracastFound, set by Wi-Fi Direct discovery, rather than from
                // item.isReachable.
                if (item.getPort() == 0 && item.getGroup() == 2002) {
                    String scanItem = activity.getString(R.string.network_found_port, "P2P", 0, "Miracast P2P");
                    ResultItem resultItem = new ResultItem(1002, scanItem, (!isMiracastFound()) ? failString : passString, (!isMiracastFound()));
                    resultAdapter.insertItem(resultItem, index, basicIndex);
                    if (!isMiracastFound()) {
                        failureCaseList.add(resultItem);
                    }
                } else {
                    // The last argument marks the row as failed when the port was unreachable,
                    // matching the fail text; only such rows go into failureCaseList.
                    ResultItem resultItem = new ResultItem(1002, foundPortText, (!item.isReachable()) ? failString : passString, (!item.isReachable()));
                    resultAdapter.insertItem(resultItem, index, basicIndex);
                    if (!item.isReachable()) {
                        failureCaseList.add(resultItem);
                    }
                }
            });
        }
    };

    private final SpeedTestListener speedTestCallback = new SpeedTestListener() {

        // Position of the speed row, set in onStarted and replaced on each progress update.
        private int speedRow;

        @Override
        public void onStarted() {
            Activity activity = getActivity();
            if (activity == null) {
                return;
            }
            activity.runOnUiThread(() -> {
                String progressString = activity.getString(R.string.network_throughput_progress, 0, "%");
                progressText.setText(progressString);
                String title = activity.getString(R.string.throughput_testing);
                resultAdapter.addItem(new ResultItem(1000, title));
                String speedUnit = activity.getString(R.string.network_speed_unit, 0);
                // The placeholder row uses a fixed literal title; onProgress replaces the row with
                // one titled by the network_speed resource.
                speedRow = resultAdapter.addItem(new ResultItem(1002, "\u7db2\u8def\u901f\u5ea6", speedUnit, false));
            });
        }

        @Override
        public void onFinished() {
            // Final stage: the port scan starts only after throughput ends, so ping, then speed,
            // then ports always run in that order. deviceSearcher comes from onReplyReceived; close
            // clears it, and then no scan starts.
            DeviceSearcher search = deviceSearcher;
            if (search != null) {
                search.startSearch(buildTestUrl());
            }
            Activity activity = getActivity();
            if (activity == null) {
                return;
            }
            activity.runOnUiThread(() -> {
                resultAdapter.addItem(new ResultItem(1003));
            });
        }

        @Override
        public void onProgress(Integer value, Integer downloadSpeed, boolean isLow) {
            Activity activity = getActivity();
            if (activity == null) {
                return;
            }
            activity.runOnUiThread(() -> {
                // Throughput runs second and covers the bar from 10 to 50: 0% gives 10, 50% gives
                // 30, 100% gives 50. Integer division drops fractions, so 3% gives 11.
                progressBar.setProgress(((value * 10)/ 25) + 10);
                String progressString = activity.getString(R.string.network_throughput_progress, value, "%");
                progressText.setText(progressString);
                String networkSpeed = activity.getString(R.string.network_speed);
                String speedUnit = activity.getString(R.string.network_speed_unit, downloadSpeed);
                resultAdapter.setItem(new ResultItem(1002, networkSpeed, speedUnit, isLow), speedRow);
            });
        }
    };

    /**
     * Returns the first non-loopback address whose text has no colon, which rules out IPv6 forms,
     * walking interfaces in the order the system lists them. Returns null when nothing matches or
     * the lookup throws.
     */
    public String getLocalIpAddress() {
        try {
            for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress inetAddress : Collections.list(intf.getInetAddresses())) {
                    if (!inetAddress.isLoopbackAddress() && inetAddress.getHostAddress() != null) {
                        String ipv4address = inetAddress.getHostAddress();
                        int separator = ipv4address.indexOf(':');
                        if (separator == -1) {
                            return inetAddress.getHostAddress();
                        }
                    }
                }
            }
        } catch (Exception ex) {
            Logger.error(ex);
        }
        return null;
    }


    /**
     * A non-static inner class, so it can call the fragment's hasLocationPermission; it holds the
     * manager, channel and listener given by registerPeerReceiver.
     */
    public class WifiDirectReceiver extends BroadcastReceiver {

        private final WifiP2pManager manager;
        private final WifiP2pManager.Channel channel;
        private final PeerListListener listener;

        public WifiDirectReceiver(WifiP2pManager manager, WifiP2pManager.Channel channel, PeerListListener listener) {
            super();
            this.manager = manager;
            this.channel = channel;
            this.listener = listener;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Logger.d("onReceive: %s", action);
            // On a peer change it asks for the current list, which the listener receives. Without
            // permission, or without a manager, the broadcast is ignored.
            if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
                if (manager == null) return;
                if (!hasLocationPermission()) return;
                Logger.d("channel: %s", channel.toString());
                manager.requestPeers(channel, listener);
            } else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
                if (manager == null) {
                    return;
                }
                // Connection changes are only logged; nothing here acts on them.
                NetworkInfo networkInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
                if (networkInfo != null && networkInfo.isConnected()) {
                    Logger.d("is connect!");
                }
            }
        }
    }
}
