/*
 * Each test opens HomeActivity against a ReceiverStandIn, clicks through the camera screens and
 * then checks the JSON messages the receiver recorded, using awaitReceived with a ten-second
 * limit. The main looper is idled after each click because the app posts its work, and waiting on
 * the receiver before idling would find nothing sent yet. State lives in app singletons
 * (AppConfig, RequestCodeHolder, PrefsStore) and in the static NativeHandles fields, and tests
 * that switch AppConfig to the external camera mode switch it back before tearing down. The
 * helpers at the end build the phone cameras and USB devices the shadows list, and UsbIds supplies
 * the USB device ids the app stores.
 */
package app.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.app.PendingIntent;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbManager;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import app.cast.AppConfig;
import app.cast.CastMode;
import app.common.PermissionLists;
import app.common.PrefsStore;

import com.brarovex.qshare.QWebRtcModule;
import com.brarovex.qshare.R;
import com.brarovex.qshare.client.home.HomeActivity;
import com.brarovex.qshare.client.home.Session;
import com.brarovex.qshare.client.media.MediaRows;
import com.brarovex.qshare.client.media.ShowMediaActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSettings;
import org.webrtc.NativeHandles;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import state.RequestCodeHolder;
import stubs.ReceiverStandIn;

/**
 * The phone's camera sent to the receiver. Native WebRTC has no Linux library: with org.webrtc
 * instrumented its native calls answer nothing, so the call runs up to the peer connection; where
 * NativeHandles answers them with handles, the call is built (nothing encoded).
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "org.webrtc")
public class CameraCastTest {

    @Test
    public void startsTheCameraCallAndTogglesTheMicrophone() throws Exception {
        // The receiver is closed when the block ends, also when an assertion inside it fails.
        try (ReceiverStandIn receiver = new ReceiverStandIn("--sync", "webrtc")) {
            ActivityController<HomeActivity> controller = Session.connectAndOpenHome(receiver.address());
            HomeActivity home = controller.get();
            ShadowLooper.idleMainLooper();
            home.findViewById(R.id.btn_camera).performClick();
            ShadowLooper.idleMainLooper();
            // awaitReceived returns the whole matching message, which the assertion then prints as
            // its failure text if the direction or category is wrong.
            String startCall = receiver.awaitReceived("\"type\":\"startCall\"", 10);
            assertTrue(startCall, startCall.contains("\"direction\":\"up\",\"category\":\"camera\""));
            // A second message with keepDisplay true follows the call start; the USB test later
            // waits for keepDisplay false once the user leaves.
            receiver.awaitReceived("\"keepDisplay\":true", 10);

            // the microphone starts off, as its button shows; the button sends the state it shows, first on, then off
            ImageView mic = home.findViewById(R.id.mic_button_alt);
            // getCreatedFromResId tells which drawable resource the button's image was made from,
            // so the check reads what the user sees rather than a field.
            assertEquals(R.drawable.button_mic_off, shadowOf(mic.getDrawable()).getCreatedFromResId());
            mic.performClick();
            assertTrue(AppConfig.getInstance().isRecording());
            assertEquals(R.drawable.button_mic_on, shadowOf(mic.getDrawable()).getCreatedFromResId());
            // The landscape button acts on the same toggle: clicking it after the portrait one
            // turns recording off again, so both buttons read and write one state in AppConfig.
            home.findViewById(R.id.mic_button_alt_landscape).performClick();
            assertFalse(AppConfig.getInstance().isRecording());
            // The activity's teardown runs while the receiver is still open.
            controller.pause().stop().destroy();
        }
    }

    /** The gallery of captured photos: the grid, one photo's preview, then two selected and shared. */
    @Test
    public void sharesPhotosSelectedInTheGallery() throws Exception {
        try (ReceiverStandIn receiver = new ReceiverStandIn("--sync", "webrtc")) {
            MediaRows.setUp();
            // the user has let the app read the photos
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionLists.getStoragePermissions());
            // as on a phone, Downloads lies in the external storage
            File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            // Pointing external storage at the parent of Downloads keeps the photos written below
            // inside the external storage the app scans.
            ShadowEnvironment.setExternalStorageDirectory(downloads.getParentFile().toPath());
            File folder = new File(downloads, "InstaShare 2");
            // mkdirs returns false when the folder already exists, so isDirectory accepts a folder
            // that is already there.
            assertTrue(folder.mkdirs() || folder.isDirectory());
            for (int i = 1; i <= 3; i++) {
                File photo = new File(folder, "photo" + i + ".jpg");
                try (FileOutputStream out = new FileOutputStream(photo)) {
                    // Each photo is a real JPEG of an 8 by 8 bitmap at quality 90, written to disk
                    // before its row is added.
                    Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
                }
                // The rows get ids 1 to 3 in the images table, the same numbers that later appear
                // in the receiver's /image/1 and /image/3 paths.
                MediaRows.add("images", i, photo, "InstaShare 2", "image/jpeg");
            }
            ActivityController<HomeActivity> controller = Session.connectAndOpenHome(receiver.address());
            HomeActivity home = controller.get();
            ShadowLooper.idleMainLooper();
            home.findViewById(R.id.btn_camera).performClick();
            ShadowLooper.idleMainLooper();
            // The thumbnail opens the gallery in R.id.content; the fragment in that container is
            // fetched again after each navigation because it changes.
            home.findViewById(R.id.thumbnail_preview).performClick();
            ShadowLooper.idleMainLooper();
            View gallery = home.getSupportFragmentManager().findFragmentById(R.id.content).requireView();
            RecyclerView grid = gallery.findViewById(R.id.item_list);
            // getChildCount counts laid-out cells, so 3 means every photo got one cell.
            assertEquals(3, grid.getChildCount());

            // a tap opens the photo in the pager, which counts its pages; one page is shared from there
            grid.getChildAt(1).performClick();
            ShadowLooper.idleMainLooper();
            View preview = home.getSupportFragmentManager().findFragmentById(R.id.content).requireView();
            TextView page = preview.findViewById(R.id.title_text);
            // The title reads position plus one over the count: the tapped cell at index 1 gives
            // "2/3", and setCurrentItem(2) below gives "3/3".
            assertEquals("2/3", page.getText().toString());
            ((ViewPager) preview.findViewById(R.id.content_pager)).setCurrentItem(2);
            assertEquals("3/3", page.getText().toString());
            // Sharing from the preview first makes the app send stopMedia and bye and only then
            // start ShowMediaActivity, which is why the test idles until an activity is started
            // instead of checking at once.
            preview.findViewById(R.id.menu_button).performClick();
            receiver.awaitReceived("\"type\":\"stopMedia\"", 10);
            receiver.awaitReceived("\"type\":\"bye\"", 10);
            Session.idleUntil(() -> shadowOf(home).peekNextStartedActivity() != null, 10);
            assertEquals(ShowMediaActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
            // The shared item is the page in view (index 2, photo3.jpg), not the tapped one (index
            // 1), so the share follows the pager's current page.
            assertEquals("photo3.jpg", RequestCodeHolder.getInstance().getMediaItems().get(0).getFile().getName());
            preview.findViewById(R.id.back_icon).performClick();
            ShadowLooper.idleMainLooper();

            // select mode: two photos picked and shared, and the receiver is asked to show both
            gallery.findViewById(R.id.select_text).performClick();
            grid.getChildAt(0).performClick();
            grid.getChildAt(2).performClick();
            // cells bound again (as when scrolled off and back) keep their marks: a tap unselects
            grid.getAdapter().notifyDataSetChanged();
            grid.measure(View.MeasureSpec.makeMeasureSpec(grid.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(grid.getHeight(), View.MeasureSpec.EXACTLY));
            grid.layout(grid.getLeft(), grid.getTop(), grid.getRight(), grid.getBottom());
            // After the rebind cell 0 is still marked, so this tap unselects it and leaves one
            // photo (status shows 1); the next tap selects it again, making 2.
            grid.getChildAt(0).performClick();
            assertTrue(((TextView) gallery.findViewById(R.id.status_text)).getText().toString().contains("1"));
            grid.getChildAt(0).performClick();
            assertTrue(((TextView) gallery.findViewById(R.id.status_text)).getText().toString().contains("2"));
            gallery.findViewById(R.id.action_button).performClick();
            receiver.awaitReceived("\"type\":\"bye\"", 10);
            // The share leaves request code 1102 in RequestCodeHolder; the captured-still test
            // expects the same value.
            assertEquals(1102, RequestCodeHolder.getInstance().getRequestCode());
            Intent player = shadowOf(home).getNextStartedActivity();
            assertEquals(ShowMediaActivity.class.getName(), player.getComponent().getClassName());
            // The started intent is built into a real ShowMediaActivity, after which playMedia
            // arrives listing the two chosen photos (ids 1 and 3) and a total of 2.
            ActivityController<ShowMediaActivity> shown = Robolectric.buildActivity(ShowMediaActivity.class, player).setup();
            String playMedia = receiver.awaitReceived("\"type\":\"playMedia\"", 10);
            assertTrue(playMedia, playMedia.contains("/image/1\"}") && playMedia.contains("/image/3\"}") && playMedia.contains("\"total\":2"));
            shown.pause().stop().destroy();
            controller.pause().stop().destroy();
        }
    }

    /**
     * A USB camera: listed in the picker after the phone's own cameras (the USB stick is not), picked,
     * permitted, then sent in place of the phone's camera; unplugged, the user confirms leaving.
     */
    @Test
    @Config(shadows = {UsbIds.class, NativeHandles.Factory.class, NativeHandles.Connection.class, NativeHandles.Source.class})
    public void sendsAUsbCameraUntilItIsUnplugged() throws Exception {
        try (ReceiverStandIn receiver = new ReceiverStandIn("--sync", "webrtc")) {
            ActivityController<HomeActivity> controller = Session.connectAndOpenHome(receiver.address());
            HomeActivity home = controller.get();
            // The phone cameras are added before the camera screen opens, so the picker has them
            // to list ahead of the USB device.
            addPhoneCameras(home);
            ShadowLooper.idleMainLooper();
            home.findViewById(R.id.btn_camera).performClick();
            ShadowLooper.idleMainLooper();
            receiver.awaitReceived("\"type\":\"startCall\"", 10);

            UsbManager usb = home.getSystemService(UsbManager.class);
            // The name ends in bus 001 and device 004, which UsbIds turns into id 1004.
            UsbDevice camera = usbDevice("/dev/bus/usb/001/004", "Uvc Cam", UsbConstants.USB_CLASS_VIDEO);
            // The mass-storage stick is added already permitted and the camera not, so the
            // permission step below concerns only the camera.
            shadowOf(usb).addOrUpdateUsbDevice(usbDevice("/dev/bus/usb/001/003", "Stick", UsbConstants.USB_CLASS_MASS_STORAGE), true);
            shadowOf(usb).addOrUpdateUsbDevice(camera, false);
            // The attach broadcast carries the camera in EXTRA_DEVICE, as the system would send
            // it.
            home.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, camera));
            ShadowLooper.idleMainLooper();
            home.findViewById(R.id.annotation_alt_button).performClick();
            ShadowLooper.idleMainLooper();
            // The picker dialog holds 3 rows: the two phone cameras under their string names, then
            // the USB camera; the stick's storage class keeps it off the list.
            RecyclerView list = ShadowDialog.getLatestDialog().findViewById(R.id.camera_list);
            assertEquals(3, list.getChildCount());
            assertEquals(home.getString(R.string.front_camera), ((TextView) list.getChildAt(0)).getText().toString());
            assertEquals(home.getString(R.string.back_camera), ((TextView) list.getChildAt(1)).getText().toString());
            // Picking the USB row makes the app ask UsbManager for permission through a pending
            // intent.
            list.getChildAt(2).performClick();

            // the user allows it: UsbManager answers through the pending intent the app gave
            PendingIntent answer = PendingIntent.getBroadcast(home, 0, new Intent("com.brarovex.qshare.client.usb")
                    .setPackage(home.getPackageName()), PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_NO_CREATE);
            // The permission is granted in the shadow before the answer is sent, so a check made
            // while handling the answer finds the camera permitted.
            usb.grantPermission(camera);
            // frames is zeroed here so the wait below counts only frames delivered after the
            // switch to the USB camera.
            NativeHandles.frames.set(0);
            answer.send(home, 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, camera).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
            ShadowLooper.idleMainLooper();
            // the call restarts on the USB camera, whose frames reach the video source
            receiver.awaitReceived("\"type\":\"bye\"", 10);
            receiver.awaitReceived("\"type\":\"startCall\"", 10);
            Session.idleUntil(() -> NativeHandles.frames.get() > 0, 10);
            // UsbIds maps /dev/bus/usb/001/004 to 1 * 1000 + 4 = 1004, the value stored as the
            // last camera; -1 is only the default for a missing value.
            assertEquals(1004, PrefsStore.getLastCamera(home, -1));

            // Removing the device from the shadow first means the app finds it gone when it
            // handles the detach broadcast.
            shadowOf(usb).removeUsbDevice(camera);
            home.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, camera));
            ShadowLooper.idleMainLooper();
            // Capture has stopped as soon as the detach is handled, before the user is asked
            // anything.
            assertFalse(NativeHandles.capturing);
            // Three seconds of looper time run the delayed step that shows the leave dialog, whose
            // OK button is clicked next.
            ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
            ShadowDialog.getLatestDialog().findViewById(R.id.action_ok).performClick();
            ShadowLooper.idleMainLooper();
            // After the confirmation keepDisplay false reaches the receiver and no mirror_down
            // fragment is left.
            receiver.awaitReceived("\"keepDisplay\":false", 10);
            assertNull(home.getSupportFragmentManager().findFragmentByTag("mirror_down"));
            controller.pause().stop().destroy();
        }
    }

    /** Reopened on the USB camera used last (the mode kept when the link was lost), the call is sent from it. */
    @Test
    @Config(shadows = {UsbIds.class, NativeHandles.Factory.class, NativeHandles.Connection.class, NativeHandles.Source.class})
    public void reopensOnTheLastUsbCamera() throws Exception {
        try (ReceiverStandIn receiver = new ReceiverStandIn("--sync", "webrtc")) {
            ShadowSettings.setCanDrawOverlays(true);
            ActivityController<HomeActivity> controller = Session.connectAndOpenHome(receiver.address());
            HomeActivity home = controller.get();
            // UsbIds gives this device 2 * 1000 + 7 = 2007, the value stored as the last camera
            // below.
            UsbDevice camera = usbDevice("/dev/bus/usb/002/007", "Uvc Cam", UsbConstants.USB_CLASS_VIDEO);
            shadowOf(home.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(camera, true);
            PrefsStore.setLastCamera(home, 2007);
            // With the external mode and a stored id matching an attached device, the camera
            // button opens straight on the USB camera; frames above zero show its frames reached
            // the video source.
            AppConfig.getInstance().setCameraType(CastMode.WEB_RTC_CAMERA_EXTERNAL);
            NativeHandles.frames.set(0);
            ShadowLooper.idleMainLooper();
            home.findViewById(R.id.btn_camera).performClick();
            ShadowLooper.idleMainLooper();
            receiver.awaitReceived("\"type\":\"startCall\"", 10);
            Session.idleUntil(() -> NativeHandles.frames.get() > 0, 10);

            // unplugged, then the screen left before the 3 s decision: nothing is asked afterwards
            shadowOf(home.getSystemService(UsbManager.class)).removeUsbDevice(camera);
            home.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, camera));
            ShadowLooper.idleMainLooper();
            // The dialog shown right after the detach is kept, so a later dialog would be a
            // different instance.
            Dialog shown = ShadowDialog.getLatestDialog();
            // Popping the back stack leaves the camera screen before the 3 s step runs; the latest
            // dialog staying the same object shows the delayed step asked nothing.
            home.getSupportFragmentManager().popBackStack();
            ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
            assertSame(shown, ShadowDialog.getLatestDialog());
            // The mode is set back to the phone camera before teardown.
            AppConfig.getInstance().setCameraType(CastMode.WEB_RTC_CAMERA);
            controller.pause().stop().destroy();
        }
    }

    /**
     * Opened for a USB camera while another one is attached, the call is built on the back camera;
     * restarted on the way back from sharing, that call is closed before the new one.
     */
    @Test
    @Config(shadows = {UsbIds.class, NativeHandles.Factory.class, NativeHandles.Connection.class, NativeHandles.Source.class})
    public void fallsBackToTheBackCameraAndClosesItsCallOnRestart() throws Exception {
        try (ReceiverStandIn receiver = new ReceiverStandIn("--sync", "webrtc")) {
            ActivityController<HomeActivity> controller = Session.connectAndOpenHome(receiver.address());
            HomeActivity home = controller.get();
            addPhoneCameras(home);
            UsbDevice camera = usbDevice("/dev/bus/usb/002/007", "Uvc Cam", UsbConstants.USB_CLASS_VIDEO);
            shadowOf(home.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(camera, true);
            // 2008 names no attached device (the only one is 2007), so the external mode finds no
            // camera and the call is built on the back camera.
            PrefsStore.setLastCamera(home, 2008);
            AppConfig.getInstance().setCameraType(CastMode.WEB_RTC_CAMERA_EXTERNAL);
            ShadowLooper.idleMainLooper();
            home.findViewById(R.id.btn_camera).performClick();
            ShadowLooper.idleMainLooper();
            receiver.awaitReceived("\"type\":\"startCall\"", 10);
            // The default passed is 0, so reading -1 means the fallback wrote -1, not that the
            // value was missing.
            assertEquals(-1, PrefsStore.getLastCamera(home, 0));

            // With request code 1102 set, as a share leaves it, pause and resume act as the return
            // from sharing; the receiver must see bye for the old call before the new startCall.
            RequestCodeHolder.getInstance().setRequestCode(1102);
            controller.pause().resume();
            receiver.awaitReceived("\"type\":\"bye\"", 10);
            receiver.awaitReceived("\"type\":\"startCall\"", 10);
            AppConfig.getInstance().setCameraType(CastMode.WEB_RTC_CAMERA);
            controller.pause().stop().destroy();
        }
    }

    /** The phone's own cameras: the back one, then the front one. */
    private static void addPhoneCameras(HomeActivity home) {
        CameraManager cameras = home.getSystemService(CameraManager.class);
        // LENS_FACING_BACK is 1 and LENS_FACING_FRONT is 0, so facing ^ 1 gives the back camera id
        // "0" and the front camera id "1".
        for (int facing : new int[]{CameraCharacteristics.LENS_FACING_BACK, CameraCharacteristics.LENS_FACING_FRONT}) {
            CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
            shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, facing);
            shadowOf(cameras).addCamera(String.valueOf(facing ^ 1), characteristics);
        }
    }

    /** A USB device with one interface of the given class, as the USB host service lists it. */
    private static UsbDevice usbDevice(String name, String product, int interfaceClass) {
        UsbConfiguration configuration = new UsbConfiguration(1, "c", 0, 250);
        // A single interface carries the class, which is what tells the video camera from the
        // mass-storage stick.
        configuration.setInterfaces(new UsbInterface[]{new UsbInterface(0, 0, "i", interfaceClass, 1, 0)});
        return new UsbDevice.Builder(name, 0x1234, 0x5678, 0xef, 2, 1, "Maker", product, "1.0",
                new UsbConfiguration[]{configuration}, "1", false, false, false, false, true).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "1";
                    }
                });
    }

    /** The host service's device id: bus * 1000 + device number, taken from the device's name. */
    @Implements(UsbDevice.class)
    public static class UsbIds {
        @Implementation
        protected static int native_get_device_id(String name) {
            // The leading slash makes element 0 empty: "/dev/bus/usb/002/007" splits into "", dev,
            // bus, usb, 002, 007, so index 4 is the bus and 5 the device, and parseInt drops the
            // zeros to give 2 * 1000 + 7 = 2007. A name with fewer parts throws.
            String[] parts = name.split("/");
            return Integer.parseInt(parts[4]) * 1000 + Integer.parseInt(parts[5]);
        }
    }

    /** A captured still: the share dialog, the photo saved and scanned, then the player shows it. */
    @Test
    @Config(shadows = MediaRows.Scanner.class)
    public void sharesACapturedStill() throws Exception {
        try (ReceiverStandIn receiver = new ReceiverStandIn()) {
            MediaRows.setUp();
            ActivityController<HomeActivity> controller = Session.connectAndOpenHome(receiver.address());
            HomeActivity home = controller.get();
            ShadowLooper.idleMainLooper();
            // what CameraControls' frame listener does with the rendered frame
            new ShareDialogFragment(Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888))
                    .show(home.getSupportFragmentManager(), ShareDialogFragment.class.getSimpleName());
            ShadowLooper.idleMainLooper();
            // Clicking footer_text shares the still: the call ends with bye and ShowMediaActivity
            // is started.
            ShadowDialog.getLatestDialog().findViewById(R.id.footer_text).performClick();
            ShadowLooper.idleMainLooper();

            receiver.awaitReceived("\"type\":\"bye\"", 10);
            // The share leaves sIsMediaShare set, request code 1102, reconnect type 4 and a first
            // media item whose file exists on disk.
            assertTrue(QWebRtcModule.sIsMediaShare);
            assertEquals(1102, RequestCodeHolder.getInstance().getRequestCode());
            assertEquals(4, AppConfig.getInstance().getReconnectType());
            assertTrue(RequestCodeHolder.getInstance().getMediaItems().get(0).getFile().isFile());
            Intent player = shadowOf(home).getNextStartedActivity();
            assertEquals(ShowMediaActivity.class.getName(), player.getComponent().getClassName());
            ActivityController<ShowMediaActivity> shown = Robolectric.buildActivity(ShowMediaActivity.class, player).setup();
            String playMedia = receiver.awaitReceived("\"type\":\"playMedia\"", 10);
            // The playMedia message names the media as an image.
            assertTrue(playMedia, playMedia.contains("\"media\":\"image\""));
            shown.pause().stop().destroy();
            controller.pause().stop().destroy();
        }
    }
}
