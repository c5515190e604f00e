/*
 * Starts the receiver object once for the class and feeds the records it seals into each way the
 * app takes them: scanner result, deep link, NFC tag, BLE notifications and a plain record in an
 * intent extra. Connecting tests end by waiting for the receiver's 'linked' line, while refusals
 * are checked through the alert dialog's message or a missing network request. setUp stores KEY as
 * payload_key before any screen starts, so the app can open what the receiver sealed, and drops
 * any socket link left by an earlier test.
 */
package com.brarovex.qshare.client.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.TagTechnology;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brarovex.qshare.MainActivity;
import com.brarovex.qshare.MyApplication;
import com.brarovex.qshare.R;
import com.google.gson.Gson;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.UUID;

import app.cast.SocketClient;
import app.cast.UpdateChecker;
import app.common.CryptoUtil;
import app.common.PermissionLists;
import data.WifiConfig;
import stubs.ReceiverStandIn;

/**
 * Joining a receiver from the Wi-Fi record it hands out (QR code, NFC tag, Bluetooth LE), with
 * the record sealed by the receiver stand-in, and the rules under them.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchJoinTest {
    /**
     * Given both to the receiver and, in setUp, to the app as payload_key; records open only while
     * the two match.
     */
    private static final String KEY = "shared payload key";
    private static ReceiverStandIn receiver;
    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startReceiver() throws Exception {
        receiver = new ReceiverStandIn("--payload-key", KEY);
    }

    @AfterClass
    public static void stopReceiver() throws Exception {
        receiver.close();
    }

    @Before
    public void setUp() throws InterruptedException {
        // commit() writes at once rather than in the background, so the key is stored before any
        // screen reads it.
        app.getSharedPreferences("qshare_prefs", Context.MODE_PRIVATE).edit().putString("payload_key", KEY).commit();
        shadowOf(app).grantPermissions(PermissionLists.getRequiredPermissions());
        shadowOf(app).grantPermissions(PermissionLists.getBluetoothPermissions());
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        UpdateChecker.getInstance().enabled = false;
        // Polls in 100 ms steps for the old link to drop, at most 50 steps or about 5 s; if it is
        // still up then, the test goes on regardless.
        SocketClient.getInstance().resetConnectionAsync();
        for (int i = 0; i < 50 && SocketClient.getInstance().isConnected(); i++) {
            Thread.sleep(100);
        }
    }

    /** The restart guard's flag is static: each test starts as a new process does. */
    @After
    public void tearDown() {
        MyApplication.isKilled = true;
    }

    /** The receiver's sealed Wi-Fi record for its own address and the given fields. */
    private static String payload(String fields) throws Exception {
        receiver.command("payload " + fields);
        // The receiver answers with a line 'payload <record>'; substring(8) drops those 8 leading
        // characters, so 'payload abc' gives 'abc'.
        return receiver.await(line -> line.startsWith("payload "), 10).substring(8);
    }

    private static SearchActivity start(Intent intent) {
        return Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
    }

    private static void awaitLinked() throws InterruptedException {
        // Waits up to 15 s for the receiver to report a link; for the connecting tests this is the
        // final check.
        receiver.await(line -> line.startsWith("linked "), 15);
    }

    @Test
    public void qrCodeFromTheScannerConnects() throws Exception {
        // Registers camera 0 so the scanner screen built later has a camera to read.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        SearchActivity activity = start(new Intent());
        activity.findViewById(R.id.rt_toobar_icon).performClick();
        assertEquals(QRCodeScanActivity.class.getName(), shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
        // Text that is no record, or none, is refused with a notice.
        for (Intent text : new Intent[] {new Intent().putExtra("qrcode_data", "not a record"), new Intent()}) {
            // Cleared each round so the dialog read below is the one this result raised.
            ShadowAlertDialog.reset();
            // The click starts the scanner for result again, giving a new request to answer.
            activity.findViewById(R.id.back_btn).performClick();
            shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, text);
            TextView notice = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.alert_message);
            assertEquals(app.getString(R.string.qr_parsing_failed), notice.getText().toString());
        }
        activity.findViewById(R.id.back_btn).performClick();
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        MyApplication.isKilled = false; // else the restart guard finishes each new screen at once
        QRCodeScanActivity scanner = Robolectric.buildActivity(QRCodeScanActivity.class, scan).setup().get();
        MyApplication.isKilled = true;
        // The scanner keeps its camera in a private field; the test reads it to push a preview
        // frame by hand.
        Camera camera = ReflectionHelpers.getField(scanner, "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The code is drawn height by height so it fits inside the frame's left-hand square.
        BitMatrix code = new QRCodeWriter().encode(payload("{}"), BarcodeFormat.QR_CODE, size.height, size.height);
        // A preview frame in the default NV21 layout: width times height luma bytes, then half as
        // many chroma bytes; 640 by 480 gives 307200 plus 153600, or 460800 bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(frame, (byte) 255);
        // Only the luma plane is drawn, row y starting at y times the width: dark modules become 0
        // and the rest stays white at 255.
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < code.getWidth(); x++) {
                frame[y * size.width + x] = code.get(x, y) ? 0 : (byte) 255;
            }
        }
        shadowOf(camera).invokePreviewCallback(frame);
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        // The scanner's result is handed back against the same request intent, as the system would
        // on return.
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, shadowOf(scanner).getResultIntent());
        awaitLinked();
    }

    /** The app's link scheme, as its start screen declares it. */
    private String scheme() {
        // Takes the first filter of MainActivity that declares a data scheme, and its first
        // scheme; get() throws if there is none.
        return shadowOf(app.getPackageManager()).getIntentFiltersForActivity(new ComponentName(app, MainActivity.class))
                .stream().filter(filter -> filter.countDataSchemes() > 0).findFirst().get().getDataScheme(0);
    }

    /** A link such as the phone's camera app opens from the receiver's QR code. */
    @Test
    public void deepLinkGoesOnceToTheSearchScreenAndConnects() throws Exception {
        String scheme = scheme();
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(scheme + "://" + payload("{\"ip\":\"\"}")))).setup().get();
        TextView message = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.alert_message);
        assertEquals("an empty address", app.getString(R.string.wifi_stop_hint), message.getText().toString());
        // A screen is still started, but it carries no record.
        assertNull(shadowOf(main).getNextStartedActivity().getStringExtra("qrcode_data"));

        main = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(scheme + "://" + payload("{}")))).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), next.getComponent().getClassName());
        // A second start for the same link would show up here.
        assertNull("the search screen starts once", shadowOf(main).getNextStartedActivity());
        // Robolectric records the started intent without building the screen, so the test builds
        // it from that intent.
        start(next);
        awaitLinked();
    }

    /** A link given to the search screen itself: another scheme is passed over, the record in the host connects. */
    @Test
    public void linkToTheSearchScreenConnectsByTheRecordInItsHost() throws Exception {
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/")));
        // This record is plain JSON in the link's host, not sealed by the receiver, and carries
        // only the receiver's address.
        start(new Intent(Intent.ACTION_VIEW, Uri.parse(scheme() + "://{\"ip\":\"" + receiver.address() + "\"}")));
        awaitLinked();
    }

    private static Tag tag(String text) {
        Bundle ndef = new Bundle();
        ndef.putParcelable(Ndef.EXTRA_NDEF_MSG, new NdefMessage(NdefRecord.createTextRecord("en", text)));
        ndef.putInt(Ndef.EXTRA_NDEF_MAXLENGTH, 1024);
        ndef.putInt(Ndef.EXTRA_NDEF_CARDSTATE, Ndef.NDEF_MODE_READ_ONLY);
        ndef.putInt(Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_2);
        // The mock tag lists NDEF as its one technology, with the matching extras at the same
        // index: the text record, a 1024-byte maximum, read-only state and tag type 2.
        return Tag.createMockTag(new byte[] {1}, new int[] {TagTechnology.NDEF}, new Bundle[] {ndef}, 0);
    }

    @Test
    public void nfcTagRecordIsDecryptedAndConnectsUnlessNfcIsOff() throws Exception {
        SearchActivity activity = start(new Intent());
        activity.onTagDiscovered(tag(payload("{\"isNfcEnabled\":false}")));
        // Runs the work posted to the main looper, so the dialog exists before it is read.
        ShadowLooper.idleMainLooper();
        TextView message = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.alert_message);
        assertEquals(app.getString(R.string.message_nfc_disabled), message.getText().toString());

        activity.onTagDiscovered(tag(payload("{}")));
        awaitLinked();
    }

    @Test
    public void bleExchangeOnTheNamedServiceHandsTheRecordOn() throws Exception {
        bleExchange(false);
    }

    /** On Android 11, which has no BLUETOOTH_CONNECT, after a transfer that the user broke off. */
    @Test
    public void bleExchangeOnAndroid11AfterABrokenOffTransfer() throws Exception {
        try {
            bleExchange(true);
        } finally {
            // bleExchange lowers SDK_INT to 30 on this path; the static field would otherwise keep
            // that value for later tests in the same run.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
    }

    private void bleExchange(boolean android11) throws Exception {
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        // The characteristic notifies and takes writes without a response, so the request goes out
        // over it and the record comes back in notifications.
        BluetoothGattCharacteristic wifi = new BluetoothGattCharacteristic(UUID.fromString("00002a3e-0000-1000-8000-00805f9b34fb"),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        wifi.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE));
        BluetoothGattService named = new BluetoothGattService(UUID.fromString("0007788a-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        named.addCharacteristic(wifi);
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName("Receiver");
        // A second service without the characteristic, listed after the named one.
        BluetoothGattService battery = new BluetoothGattService(UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // The device lists the named service, then another one (the shadow's own set has no order).
        shadowOf(device).setGattConnectionInterceptor(gatt -> ReflectionHelpers.setField(shadowOf(gatt),
                "discoverableServices", new LinkedHashSet<>(Arrays.asList(named, battery))));

        // With ACTION_SEND the screen starts an activity for result; once that is answered with
        // RESULT_OK and no data, a BLE scan is running, whose callback is taken next.
        SearchActivity activity = start(new Intent(Intent.ACTION_SEND));
        ShadowLooper.idleMainLooper();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        ScanCallback scan = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();
        // An advertisement that lists the service's 32-bit UUID 0x0007788a.
        scan.onScanResult(1, new ScanResult(device, ScanRecord.parseFromBytes(new byte[] {5, 0x05, (byte) 0x8a, 0x78, 0x07, 0x00}), -50, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertTrue("the scan stops after 60 s", shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        RecyclerView list = activity.findViewById(R.id.ble_item_list);
        // The scanned device is the list's first row; tapping it starts the connection.
        list.getChildAt(0).findViewById(R.id.item_layout).performClick();
        if (android11) {
            // Applied after the tap and before the connection completes, so the connection and the
            // transfer run as on Android 11 without BLUETOOTH_CONNECT.
            shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 30);
        }

        // Reporting the connection lets the app find the service and turn on notifications, after
        // which it writes its request.
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        assertNotNull("the request is written once notifications are on", shadowOf(gatt).getLatestWrittenBytes());
        // The app's callback from the first connection; the record's notifications are delivered
        // to it by hand.
        BluetoothGattCallback phone = shadowOf(gatt).getGattCallback();
        if (android11) {
            // A first chunk opens a transfer and brings up a dialog; pressing OK breaks the
            // transfer off, then the device is tapped and connected again, which adds a second
            // BluetoothGatt at index 1.
            wifi.setValue("a first chunk");
            phone.onCharacteristicChanged(gatt, wifi);
            ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.action_ok).performClick();
            list.getChildAt(0).findViewById(R.id.item_layout).performClick();
            shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
            gatt = shadowOf(device).getBluetoothGatts().get(1);
        }
        String sealed = payload("{}");
        // The record goes out 20 characters per notification; a 45-character record is sent as
        // 0–20, 20–40 and 40–45.
        for (int i = 0; i < sealed.length(); i += 20) {
            wifi.setValue(sealed.substring(i, Math.min(i + 20, sealed.length())));
            phone.onCharacteristicChanged(gatt, wifi);
        }
        wifi.setValue("end-of-data");
        phone.onCharacteristicChanged(gatt, wifi);
        awaitLinked();
    }

    private static String record(String ssid, String encryption) {
        return "{\"ip\":\"" + receiver.address() + "\",\"ssid\":\"" + ssid + "\",\"encryption\":\"" + encryption + "\",\"password\":\"secret12\"}";
    }

    /** The record MainActivity hands on from a link: the receiver's Wi-Fi is joined, then the link made. */
    @Test
    public void joinsTheReceiversWifiThenConnects() throws Exception {
        SearchActivity activity = start(new Intent().putExtra("qrcode_data", record("Room 12", "2")));
        // The screen keeps its network request callback in a private field; it is null when no
        // request was made, which the next test relies on.
        ConnectivityManager.NetworkCallback request = ReflectionHelpers.getField(activity, "networkCallback");
        assertTrue(shadowOf(app.getSystemService(ConnectivityManager.class)).getNetworkCallbacks().contains(request));
        // Reports a network as available by hand, as the system would once the phone has joined.
        request.onAvailable(ShadowNetwork.newInstance(12));
        awaitLinked();
    }

    @Test
    public void onlyOpenWpa2AndWpa3NetworksAreRequested() {
        for (String type : new String[] {"0", "1", "2", "3", "4", "6", "x"}) {
            SearchActivity activity = start(new Intent().putExtra("qrcode_data", record("Room 12", type)));
            // Types 0, 2, 4 and 6 get a request and 1, 3 and x do not; for example '4' is in
            // "0246" and expects a callback, while '3' is not.
            assertEquals("security type " + type, "0246".contains(type),
                    ReflectionHelpers.getField(activity, "networkCallback") != null);
        }
    }

    @Test
    public void recordOpensOnlyWithTheSharedKey() throws Exception {
        String sealed = payload("{\"ssid\":\"Room 12\"}");
        assertEquals(receiver.address(), new Gson().fromJson(CryptoUtil.decrypt(sealed), WifiConfig.class).getIp());
        app.getSharedPreferences("qshare_prefs", Context.MODE_PRIVATE).edit().putString("payload_key", "another key").commit();
        // Only the stored key changes, so this relies on decrypt reading it at each call;
        // String.valueOf turns a null result into the text null.
        assertFalse(String.valueOf(CryptoUtil.decrypt(sealed)).contains(receiver.address()));
    }
}
