/*
 * Finds Bluetooth LE peers that advertise one service, lets the user pick one, and receives a
 * Wi-Fi record from it over GATT notifications. onCreate asks for Bluetooth permissions and then
 * for Bluetooth to be switched on, and only after that does a 60 s scan start. Picking a device
 * stops the scan and connects. The GATT callback then discovers the service, enables notifications
 * with a descriptor write and, once that write succeeds, writes a fixed value to the
 * characteristic. Notified chunks gather in receivedData until the end marker arrives; then the
 * link closes and processBleData decrypts and parses them, keeping the text in pendingData while
 * Wi-Fi is off.
 */
package com.brarovex.qshare.client.search;

import app.cast.ToolbarController;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.ParcelUuid;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;

import app.common.DialogHelper;
import app.common.PermissionLists;
import app.common.ToastUtil;
import app.common.CryptoUtil;
import com.brarovex.qshare.R;
import app.ui.binding.ListScreenBinding;

import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import data.WifiConfig;
import logging.Logger;

/**
 * Acts as its own click listener for the return and refresh images; the scan, GATT and device-list
 * callbacks are held in fields near the end of the class.
 */
public class BleSearchFragment extends Fragment implements View.OnClickListener {

    /**
     * Gets the parsed record only when it passes the Wi-Fi and completeness checks in
     * processBleData and the device runs Android Q or later.
     */
    interface WifiRecordListener {
        void onRecordReceived(WifiConfig record);
    }

    /**
     * Set in onCreateView; onScanResult, onScanFailed, the scan timer and onEnableBluetoothResult
     * all touch it, so they rely on the view having been created.
     */
    private ListScreenBinding binding;
    /**
     * Set by startBleScan and null until the first scan, which is why stopScan, onDestroy and
     * connectToDevice check it before stopping.
     */
    private BluetoothLeScanner scanner;
    private ToolbarController toolbarController;
    private WifiRecordListener recordListener;
    /**
     * Set by connectToDevice for the current connection; onDisconnectClicked, showConnectionError
     * and some GATT callbacks act on this field rather than on a callback parameter, and onDestroy
     * closes and clears it.
     */
    private BluetoothGatt gatt;
    private DeviceListAdapter adapter;
    /**
     * Found by onServicesDiscovered and read by enableNotifications and onDescriptorWrite;
     * stopScan sets it back to null.
     */
    private BluetoothGattService service = null;
    /**
     * Created by startScanTimer and cancelled and cleared in onDestroy.
     */
    private CountDownTimer scanTimer = null;
    /**
     * Addresses already listed, so each device reaches the adapter at most once; a refresh clears
     * this set together with the adapter.
     */
    private final Set<String> seenAddresses = new HashSet<>();
    /**
     * Holds notified chunks until the end marker arrives. Reset after each completed payload and
     * at each new connection.
     */
    private final StringBuilder receivedData = new StringBuilder();
    /**
     * Set when the user presses disconnect. A payload that completes afterwards is dropped.
     */
    private boolean disconnected = false;
    /**
     * Registered while the fragment is being constructed, since the Activity Result API needs
     * registration before the fragment is started; the outcome goes to onEnableBluetoothResult.
     */
    private final ActivityResultLauncher<Intent> enableBluetoothLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onEnableBluetoothResult);
    /**
     * Raw encrypted text kept while Wi-Fi is off, so onResume can run processBleData on it again.
     */
    private String pendingData;

    /**
     * Returns a future that onCreate chains onPermissionResult to. If the helper returns true, the
     * future completes with true at once. Otherwise it completes from the launcher callback, with
     * true only when no requested permission came back denied, so an empty result map also counts
     * as granted.
     */
    private CompletableFuture<Boolean> requestBlePermissions() {
        CompletableFuture<Boolean> pending = new CompletableFuture<>();
        ActivityResultLauncher<String[]> launcher =
                registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(),
                        granted -> {
                            List<String> denied = new ArrayList<>();
                            for (Map.Entry<String, Boolean> result : granted.entrySet()) {
                                if (!result.getValue()) {
                                    denied.add(result.getKey());
                                }
                            }
                            pending.complete(denied.isEmpty());
                        });
        if (PermissionLists.requestPermissionsIfMissing(requireActivity(),
                PermissionLists.getBluetoothPermissions(),
                launcher)) {
            pending.complete(true);
        }
        return pending;
    }

    /**
     * RESULT_OK starts the scan. Any other code, such as the user declining the request, shows a
     * toast and leaves the screen.
     */
    private void onEnableBluetoothResult(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK) {
            startBleScan();
            return;
        }
        ToastUtil.showToast(requireContext(), "Bluetooth is disable", Toast.LENGTH_SHORT);
        // A null name with POP_BACK_STACK_INCLUSIVE pops every entry on the back stack, not only
        // this fragment.
        getParentFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        binding.progressBar.setVisibility(View.GONE);
    }

    /**
     * Bound to the dialog's disconnect button. It closes the link held in gatt, and the flag it
     * sets stays on until connectToDevice clears it for the next connection.
     */
    private void onDisconnectClicked(View view) {
        DialogHelper.dismissDialog();
        gatt.disconnect();
        gatt.close();
        disconnected = true;
    }

    /**
     * Called on the UI thread from connectToDevice; the dialog's button leads to
     * onDisconnectClicked.
     */
    private void showDisconnectButton(FragmentActivity activity) {
        DialogHelper.showSafeMessageDialog(activity, this::onDisconnectClicked);
    }

    /**
     * The scan is stopped before connecting, and disconnected is cleared so this connection's
     * payload will be processed, with no chunk left from an interrupted transfer. TRANSPORT_LE forces an LE link on dual-mode devices, and
     * autoConnect false asks for a direct connection.
     */
    private void connectToDevice(@NonNull BluetoothDevice device) {

        FragmentActivity activity = getActivity();
        // getActivity is null once the fragment is detached, and in that case no dialog is shown
        // but the connection still proceeds.
        if (activity != null) {
            requireActivity().runOnUiThread(() -> showDisconnectButton(activity));
        }
        if (null != scanner) {
            scanner.stopScan(scanCallback);
        }
        disconnected = false;
        receivedData.setLength(0);
        // The returned handle is stored so that later callbacks, the disconnect button and
        // onDestroy act on this connection.
        gatt = device.connectGatt(requireContext(), false, gattCallback, BluetoothDevice.TRANSPORT_LE);
    }

    /**
     * On a grant it asks the system to switch Bluetooth on, and the scan then starts from
     * onEnableBluetoothResult. On a denial only a toast appears and no scan is started.
     */
    private void onPermissionResult(Boolean isGranted) {
        if (isGranted) {
            enableBluetoothLauncher.launch(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
            return;
        }
        ToastUtil.showToast(requireContext(), "Bluetooth permission is denied", Toast.LENGTH_SHORT);
    }

    /**
     * This and hideWifiPrompt call the same helper, with true to show the Wi-Fi prompt and false
     * to hide it.
     */
    private void showWifiPrompt() {
        DialogHelper.showWifiDialog(requireActivity(), true);
    }

    private void hideWifiPrompt() {
        DialogHelper.showWifiDialog(requireActivity(), false);
    }

    /**
     * toolbarController and listener must be non-null: onCreate and onDestroy call toolbarController, and
     * processBleData calls the listener.
     */
    static BleSearchFragment newInstance(ToolbarController toolbarController, WifiRecordListener listener) {
        BleSearchFragment fragment = new BleSearchFragment();
        fragment.toolbarController = toolbarController;
        fragment.recordListener = listener;
        return fragment;
    }

    /**
     * Decrypts the text, parses it as JSON into a WifiConfig and routes the result. With an
     * activity present, Wi-Fi being off parks the text in pendingData and shows a prompt, while an
     * incomplete record clears the activity's intent and hides the prompt. Otherwise the record
     * goes to recordListener on Android Q or later, and below Q a toast is shown. It is reached
     * from a GATT callback or from onResume, which is why UI work is posted with runOnUiThread.
     */
    private void processBleData(String data) {

        // pendingData keeps this encrypted input, not the parsed record, so a retry repeats both
        // decryption and parsing.
        WifiConfig record = new Gson().fromJson(CryptoUtil.decrypt(data), WifiConfig.class);
        // A payload that does not open with this phone's key decrypts to null and gives no record.
        if (record == null) {
            Logger.e("wifi record could not be read");
            return;
        }

        Logger.d("processBleData ip= %s", record.getIp());
        Logger.d("processBleData encryption= %s", record.getEncryption());
        Logger.d("processBleData ssid= %s", record.getSsid());
        FragmentActivity activity = getActivity();

        // With no activity, the Wi-Fi and completeness checks are skipped and the record goes
        // straight to the version check.
        if (activity != null) {
            WifiManager wifiManager =
                    (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
            // A null WifiManager is treated the same as Wi-Fi being on.
            if (null != wifiManager && !wifiManager.isWifiEnabled()) {
                pendingData = data;
                activity.runOnUiThread(this::showWifiPrompt);
                return;
            } else if (!record.isComplete()) {
                Logger.e("wifi record is missing required information");
                activity.setIntent(null);
                activity.runOnUiThread(this::hideWifiPrompt);
                return;
            }
        }
        // Example: on API 28 a record that passes every check still only produces a toast, while
        // on API 29 or above recordListener receives it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            recordListener.onRecordReceived(record);
            return;
        }
        ToastUtil.showToast(requireContext(), "not support", Toast.LENGTH_SHORT);
    }

    /**
     * Starts a scan with no filters, so all matching is done in scanCallback; it then shows the
     * progress bar and starts the timer. It is called from onEnableBluetoothResult after Bluetooth
     * is switched on, and from a refresh.
     */
    @SuppressLint("MissingPermission")
    private void startBleScan() {

        BluetoothManager bluetoothManager = (BluetoothManager) requireActivity().getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        scanner = bluetoothAdapter.getBluetoothLeScanner();
        scanner.startScan(scanCallback);
        binding.progressBar.setVisibility(View.VISIBLE);
        startScanTimer();
    }

    /**
     * 60 s countdown with 5 s ticks; only onFinish does anything. At 60 s the scan stops.
     */
    private void startScanTimer() {
        scanTimer = new CountDownTimer(60000, 5000) {
            public void onTick(long millisUntilFinished) {
            }

            // Finishing ends the scan and hides the progress bar, but leaves the list and any open
            // connection as they are.
            public void onFinish() {
                stopScan();
                binding.progressBar.setVisibility(View.GONE);
            }
        }.start();
    }

    /**
     * Shows the toolbar again after onCreate hid it, then closes the connection, stops the scan
     * and cancels the timer. Each step is guarded because any of them may never have started.
     */
    @Override
    @SuppressLint("MissingPermission")
    public void onDestroy() {
        Logger.d("onDestroy");
        super.onDestroy();
        toolbarController.setToolbarVisibility(View.VISIBLE);
        if (null != gatt) {
            gatt.disconnect();
            gatt.close();
            gatt = null;
        }
        if (null != scanner) {
            scanner.stopScan(scanCallback);
        }
        if (null != scanTimer) {
            scanTimer.cancel();
            scanTimer = null;
        }
    }

    /**
     * Retries a payload that was parked while Wi-Fi was off. pendingData is cleared after the
     * call, so if Wi-Fi is still off, the value processBleData has just stored again is wiped and
     * no later resume retries it.
     */
    @Override
    public void onResume() {
        super.onResume();
        Logger.d("onResume");
        if (null != pendingData) {
            processBleData(pendingData);
            pendingData = null;
        }
    }

    /**
     * Stops the scan when one was started, the fragment is attached and the permission check
     * passes. It clears service in every case, so the next onServicesDiscovered must find the
     * service again.
     */
    @SuppressLint("MissingPermission")
    private void stopScan() {
        Logger.d("stop BLE scan");
        // isAdded is checked first so requireActivity cannot throw on a detached fragment.
        // BLUETOOTH_SCAN exists from Android 12 (S); before it the scan needs no such permission.
        if (null != scanner && isAdded() && (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED)) {
            scanner.stopScan(scanCallback);
        }
        service = null;
    }

    @Override
    public void onClick(View v) {
        // The two checks are separate ifs, and a view can match at most one of them.
        if (v == binding.returnImage) { // return
            getParentFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }

        if (v == binding.actionImage) { // Refresh
            stopScan();
            binding.progressBar.setVisibility(View.VISIBLE);
            toolbarController.setToolbarVisibility(View.GONE);
            // The seen addresses and the adapter are cleared together; clearing only one would
            // either keep found devices hidden or list them twice.
            seenAddresses.clear();
            adapter.clearDevices();
            startBleScan();
        }
    }

    /**
     * Only the permission request starts here, before any view exists; the scan follows later
     * through onPermissionResult and onEnableBluetoothResult.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        toolbarController.setToolbarVisibility(View.GONE);
        requestBlePermissions().thenAccept(this::onPermissionResult);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Wires the list to a DeviceListAdapter whose selection handler is connectToDevice, and
        // makes this fragment handle the two toolbar images.
        binding = ListScreenBinding.inflate(inflater, container, false);
        binding.returnImage.setOnClickListener(this);
        binding.actionImage.setOnClickListener(this);
        binding.itemList.setLayoutManager(new LinearLayoutManager(requireContext()));
        adapter = new DeviceListAdapter(deviceClickListener);
        binding.itemList.setAdapter(adapter);
        binding.itemList.setItemAnimator(new DefaultItemAnimator());
        return binding.getRoot();
    }


    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            // Batch results are only passed to the base class and add nothing to the list.
            super.onBatchScanResults(results);
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            Logger.e("Scan failed with error code %s", errorCode);
            // A failed scan hides the progress bar, but the timer keeps running to its end.
            binding.progressBar.setVisibility(View.GONE);
        }

        @SuppressLint("MissingPermission")
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            BluetoothDevice device = result.getDevice();
            String deviceAddress = device.getAddress();
            if (result.getScanRecord() != null) {
                List<ParcelUuid> serviceUuids = result.getScanRecord().getServiceUuids();
                if (serviceUuids != null) {
                    for (ParcelUuid uuid : serviceUuids) {
                        // UUID.toString yields lower-case hex, which matches the lower-case
                        // constant this string comparison depends on.
                        if (uuid.getUuid()
                                .toString()
                                .equals(BleSearchFragment.SERVICE_UUID)) {
                            if (!seenAddresses.contains(deviceAddress) && device.getName() != null) {
                                seenAddresses.add(deviceAddress);
                                adapter.addDevice(device);
                                // The progress bar hides at the first match, while the scan keeps
                                // running until the timer ends or a device is picked.
                                binding.progressBar.setVisibility(View.GONE);
                            }
                            break;
                        }
                    }
                }
            }
            Logger.d("device name = %s, ip = %s", device.getName(), device.getAddress());
        }
    };


    /**
     * Drives a connection after connectGatt, in this order: connection state, service discovery,
     * notification setup, the write of a fixed value, then incoming chunks.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        // Runs on the UI thread. It has no gatt parameter, so it closes the fragment's gatt field
        // before dismissing the dialog and showing a toast chosen by status.
        private void showConnectionError(FragmentActivity activity,
                                         int status) {
            gatt.disconnect();
            gatt.close();
            DialogHelper.dismissDialog();
            // 133 is the generic GATT error status
            String error = activity.getString(status == 133
                    ? R.string.ble_gatt_error
                    : R.string.ble_connect_failed);
            ToastUtil.showToast(activity, error, Toast.LENGTH_SHORT);
        }

        @Override
        @SuppressLint("MissingPermission")
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Logger.d("onConnectionStateChange status: " + status + " newState:" + newState);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    // Attempts to discover services after successful connection.
                    BleSearchFragment.this.gatt.discoverServices();
                }
                return;
            }
            // Error connecting to device
            String errorMessage = "Bluetooth GATT connection failed with status: " + status;
            gatt.disconnect();
            gatt.close();
            // requireActivity needs the fragment to still be attached when the failure arrives.
            FragmentActivity activity = requireActivity();
            activity.runOnUiThread(() -> showConnectionError(activity, status));
            Logger.e(errorMessage, status);
        }

        @SuppressLint("MissingPermission")
        public boolean enableNotifications(BluetoothGatt gatt) {
            // Reads the service field, so it depends on onServicesDiscovered having set it just
            // before.
            BluetoothGattCharacteristic gattCharacteristic = service.getCharacteristic(UUID.fromString(CHARACTERISTIC_UUID));
            if (gattCharacteristic == null) {
                Logger.w("BLE_CHARACTERISTIC  = null");
                return false;
            }
            int prop = gattCharacteristic.getProperties();
            prop |= BluetoothGattCharacteristic.PROPERTY_NOTIFY;
            if (prop > 0) {
                gatt.setCharacteristicNotification(gattCharacteristic, true);
                if (UUID.fromString(CHARACTERISTIC_UUID).equals(gattCharacteristic.getUuid())) {
                    BluetoothGattDescriptor descriptor =
                            gattCharacteristic.getDescriptor(UUID.fromString(
                                    CHARACTERISTIC_CONFIG));
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    gatt.writeDescriptor(descriptor);
                    Logger.d("notify ok");
                }
            }
            return true;
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Example: chunks "abc" and "def" are appended, then a chunk "end-of-data" closes the
            // link and "abcdef" goes to processBleData. The chunk that carries the marker is not
            // appended, so any text before the marker in that chunk is lost.
            byte[] data = characteristic.getValue();
            String dataStr = new String(data, StandardCharsets.UTF_8);
            Logger.d("receive dataStr = %s", dataStr);
            if (dataStr.endsWith(BleSearchFragment.END_OF_DATA)) {
                // BLUETOOTH_CONNECT exists from Android 12 (S) only.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(requireActivity(),
                        Manifest.permission.BLUETOOTH_CONNECT)
                        != PackageManager.PERMISSION_GRANTED) {
                    Logger.w("BLUETOOTH_CONNECT permission not found, return");
                    return;
                }
                // The link is closed before parsing, so each connection carries one transfer, and
                // another needs a new device selection.
                gatt.disconnect();
                gatt.close();
                String completedData = receivedData.toString();
                Logger.d("receive completed = %s", completedData);
                if (!disconnected) {
                    processBleData(completedData);
                }
                receivedData.setLength(0); // Reset the string builder
                return;
            }
            // Append the chunk to the accumulated string
            receivedData.append(dataStr);
        }

        // Only logs the status of the write sent from onDescriptorWrite; no status changes state
        // or retries.
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

            switch (status) {
                case BluetoothGatt.GATT_SUCCESS:
                    Logger.d("GATT_SUCCESS");
                    return;
                case BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED:
                    Logger.w("GATT_REQUEST_NOT_SUPPORTED");
                    return;
                case BluetoothGatt.GATT_READ_NOT_PERMITTED:
                    Logger.w("GATT_READ_NOT_PERMITTED");
                    return;
                case BluetoothGatt.GATT_WRITE_NOT_PERMITTED:
                    Logger.w("GATT_WRITE_NOT_PERMITTED");
                    return;
                default:
                    Logger.w("onCharacteristicWrite failed");
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Only logs whether the read succeeded.
            super.onCharacteristicRead(gatt, characteristic, status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Logger.d("onCharacteristicRead success");
            } else {
                Logger.w("onCharacteristicRead failed");
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            if (status == 0) {
                // enableNotifications already found this characteristic before making the
                // descriptor write that led here.
                BluetoothGattCharacteristic gattCharacteristic = service.getCharacteristic(UUID.fromString(CHARACTERISTIC_UUID));
                gattCharacteristic.setValue("instashare2".getBytes(StandardCharsets.UTF_8));
                gattCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    Logger.w("BLUETOOTH_CONNECT permission not found, return");
                    return;
                }
                boolean isSuccess = gatt.writeCharacteristic(gattCharacteristic);
                Logger.d("writeCharacteristic = %s", isSuccess);
            } else {
                Logger.w("onDescriptorWrite failed!, status= %s", status);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                List<BluetoothGattService> services;
                services = BleSearchFragment.this.gatt.getServices();
                // service is the discovered service of SERVICE_UUID. Without it, it stays
                // unchanged, and it is null then only if it was never set or was reset by
                // stopScan.
                for (BluetoothGattService gattService : services) {
                    Logger.d("UUID: %s", gattService.getUuid().toString());
                    if (SERVICE_UUID.equals(gattService.getUuid().toString())) service = gattService;
                }
                if (null == service) {
                    Logger.d("service = null");
                    return;
                }
                Logger.d("-------------------------------- get: " + services.size() + " ble services");
                boolean isSuccess =
                        enableNotifications(gatt);
                Logger.d("setNotify result: %s", isSuccess);
                return;
            }
            Logger.w("status == BluetoothGatt.FAILED");
        }
    };


    /**
     * A tapped row in the device list goes straight to connectToDevice.
     */
    @SuppressLint("MissingPermission")
    private final DeviceListAdapter.OnDeviceSelectedListener deviceClickListener = this::connectToDevice;
    /**
     * Descriptor that enableNotifications writes the enable value to.
     */
    private static final String CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";
    /**
     * Names both the characteristic that notifies chunks and the one written after the descriptor
     * write.
     */
    private static final String CHARACTERISTIC_UUID = "00002a3e-0000-1000-8000-00805f9b34fb";
    /**
     * Compared as a string both with advertised UUIDs in scanCallback and with discovered services
     * in onServicesDiscovered.
     */
    private static final String SERVICE_UUID = "0007788a-0000-1000-8000-00805f9b34fb";
    /**
     * A notified chunk ending with this text ends the transfer.
     */
    private static final String END_OF_DATA = "end-of-data";
}
