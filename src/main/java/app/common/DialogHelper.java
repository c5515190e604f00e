/*
 * Builds and shows the app's alert dialogs from inflated layouts, one at a time, and keeps the
 * current one in a static field so any caller can close it through dismissDialog. Most public
 * methods look up localized strings and pass them to showSimpleDialog (one button) or
 * showTwoButtonDialog (two buttons sharing one listener); the rest inflate their own layouts in
 * the same way. Nearly every dialog is non-cancelable, so only its button listeners close it,
 * usually by calling dismissDialog. Two flags travel with the current dialog: active marks cast,
 * permission and transfer prompts, and reportCancel makes the next dismissDialog send a "cancel"
 * cast response. The show methods create and touch views, so they must run on the main thread.
 */
package app.common;

import org.greenrobot.eventbus.EventBus;

import com.brarovex.qshare.R;

import app.cast.CastMessages;
import app.cast.CastMode;
import app.cast.AppConfig;
import app.cast.ConnectionManager;
import app.cast.EventMessage;
import logging.Logger;
import app.media.CameraMirrorFragment;
import state.RequestCodeHolder;
import app.ui.PhotoListAdapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brarovex.qshare.bean.peer.HostInfo;
import com.brarovex.qshare.client.home.HomeActivity;
import com.brarovex.qshare.client.media.MediaActivity;
import com.brarovex.qshare.client.media.ShowMediaActivity;
import com.brarovex.qshare.client.network.WifiConnectHelper;
import com.bumptech.glide.Glide;

import java.util.ArrayList;

/**
 * Holds only static state: one current dialog, two flags and one countdown timer, shared by every
 * show method.
 */
public class DialogHelper {

    /**
     * The one dialog this class tracks. Every show method overwrites it, and nothing clears it
     * after dismissal, so it may point to a dialog that is already closed; dismissDialog checks
     * isShowing() before acting on it.
     */
    private static AlertDialog dialog;
    /**
     * True while a cast-permission, permission-request, storage-check or send dialog is up. Those
     * methods set it after their own dismissDialog call, because that call would otherwise reset
     * it. It is cleared only by dismissDialog, and only when a dialog is still showing.
     */
    private static boolean active;
    /**
     * When true, the next dismissDialog of a showing dialog sends a "cancel" cast response and
     * resets this flag. It is set by showStorageCheckDialog, showSendDialog and setReportCancel,
     * and a closed or absent dialog leaves it armed.
     */
    private static boolean reportCancel;
    /**
     * Timer of the latest countdown dialog, kept so cancelCountdown can stop it. Each
     * showCountdownDialog replaces the reference, so an earlier timer can no longer be reached.
     */
    private static CountDownTimer countDownTimer;

    /**
     * Run by showStorageResetDialog after the new directory is saved and sendDisconnectAll has
     * gone out.
     */
    public interface StorageResetCallback {
        void onReset();
    }

    /**
     * Run by showStorageSetupDialog after the directory is saved and sendDisconnect has gone out;
     * the callback must not be null.
     */
    public interface StorageSetupCallback {
        void onSetup();
    }

    /**
     * Run after the dialog has been closed by showActionDialog, showRetryActionDialog,
     * showVersionNoticeDialog and showUpdateAppDialog; each of them skips a null callback.
     */
    public interface ActionCallback {
        void onAction();
    }

    /**
     * Closes the current dialog and resets the shared flags. It does nothing when there is no
     * dialog or the dialog is no longer showing, and in that case active and reportCancel keep
     * their values.
     */
    public static void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            // The cancel response goes out before the activity check below, so it is sent even
            // when the owning activity is already finishing and the dismiss is skipped.
            if (reportCancel) {
                reportCancel = false;
                CastMessages.sendCastResponse("cancel");
            }
            // Only dismiss while the owning activity is still alive
            Context context = ((ContextWrapper) dialog.getContext()).getBaseContext();
            // The dialog's context wraps the Activity it was built with, and getBaseContext()
            // removes that one layer. If the base is not an Activity, nothing is dismissed.
            if (context instanceof Activity) {
                Activity activity = (Activity) context;
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    dialog.dismiss();
                }
            }
            // Cleared even when the dismiss above was skipped for a finishing, destroyed or
            // non-Activity context.
            active = false;
        }
    }

    /**
     * Reports the flag set by the prompt methods. It stays true until dismissDialog closes a
     * dialog that is still showing, even if the dialog went away some other way.
     */
    public static boolean isActive() {
        return active;
    }

    /**
     * One-button notice whose button only closes the dialog; no message is sent to the other side.
     */
    public static void showCloseDialog(final Activity activity) {
        showSimpleDialog(activity,
                activity.getString(R.string.title_not_support_content),
                activity.getString(R.string.message_close_tx_content),
                activity.getString(R.string.action_ok),
                v -> dismissDialog());
    }

    /**
     * The same listener receives both the yes and the no button. It must tell them apart by view
     * id and close the dialog itself, because the dialog cannot be cancelled.
     */
    public static void showRetryDialog(Activity activity, View.OnClickListener l) {
        showTwoButtonDialog(activity,
                activity.getString(R.string.title_bad_connection),
                activity.getString(R.string.message_bad_connection),
                activity.getString(R.string.action_yes),
                activity.getString(R.string.action_no),
                l);
    }

    /**
     * Does not call dismissDialog first. The static reference is simply replaced, so a dialog that
     * was already open stays on screen and can no longer be reached by dismissDialog.
     */
    public static void showGridPickerDialog(Activity activity, ArrayList data, PhotoListAdapter.ItemClickListener listener) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog_photo_picker, null);
        alertDialog.setView(view);
        RecyclerView photoView = view.findViewById(R.id.photo_list);
        // Three photos per row.
        photoView.setLayoutManager(new GridLayoutManager(activity, 3));
        photoView.setAdapter(new PhotoListAdapter(activity, data, listener));

        int width = activity.getResources().getDisplayMetrics().widthPixels;
        int height = activity.getResources().getDisplayMetrics().heightPixels;

        dialog = alertDialog.create();
        // Unlike the other dialogs, this one closes on an outside touch or on back. Those paths
        // bypass dismissDialog, so active and reportCancel are left as they were.
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        Window window = dialog.getWindow();

        // The size uses integer math and multiplies first. A 1080 x 1920 screen gives 1080*8/9 =
        // 960 by 1920*3/5 = 1152 pixels.
        window.setLayout(width * 8 / 9, height * 3 / 5);
        // The transparent window background lets the inflated layout's own background and shape
        // show through.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * Replaces any current dialog by cancelling it directly rather than through dismissDialog. No
     * "cancel" cast response is sent and active is left unchanged. The title is fixed and the
     * single button runs the caller's listener.
     */
    public static void showSafeMessageDialog(final Activity activity, View.OnClickListener onClickListener) {
        String title = activity.getString(R.string.title_connection_failed);
        String action = activity.getString(R.string.action_cancel);
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
        LayoutInflater inflater = activity.getLayoutInflater();
        @SuppressLint("InflateParams")
        View view = inflater.inflate(R.layout.dialog_alert, null);
        TextView titleView = view.findViewById(R.id.alert_title);
        titleView.setText(title);
        TextView actionView = view.findViewById(R.id.action_ok);
        actionView.setText(action);
        actionView.setOnClickListener(onClickListener);
        alertDialog.setView(view);
        // Any exception from cancelling the old dialog is only logged. The finally block drops the
        // old reference either way before the new dialog is created.
        try {
            if (dialog != null) {
                dialog.cancel();
            }
        } catch (Exception e) {
            Logger.logException(e, "Failed to dismiss previous dialog safely");
        } finally {
            dialog = null;
        }
        dialog = alertDialog.create();
        // Back and outside touches are ignored, so onClickListener is the only way this dialog
        // closes.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * The single OK button runs l, which must close the dialog because it cannot be cancelled
     * otherwise.
     */
    public static void showConfirmDialog(Activity activity, View.OnClickListener l) {
        showSimpleDialog(activity,
                activity.getString(R.string.title_confirm),
                activity.getString(R.string.message_confirm_dialog),
                activity.getString(R.string.action_ok),
                l);
    }

    /**
     * Changes the caller's list in place. When the device has both a front and a back camera,
     * entries for them are inserted at positions 0 and 1, ahead of the passed entries, so a list
     * reused across calls gains another pair each time.
     */
    public static void showListPickerDialog(Activity activity, ArrayList<UsbCameraInfo> data, CastMode castMode, CameraMirrorFragment.CameraSelectCallback callback) {
        // Closing first sends a pending reportCancel response and clears active before the picker
        // replaces the current dialog.
        dismissDialog();
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
        LayoutInflater inflater = activity.getLayoutInflater();
        @SuppressLint("InflateParams")
        View view = inflater.inflate(R.layout.dialog_camera_picker, null);
        RecyclerView cameraView = view.findViewById(R.id.camera_list);
        cameraView.setLayoutManager(new LinearLayoutManager(activity));
        if (CameraUtil.hasFrontAndBackCamera(activity)) {
            data.add(0, new UsbCameraInfo(activity.getString(R.string.front_camera), CameraUtil.findCameraId(activity, "front")));
            data.add(1, new UsbCameraInfo(activity.getString(R.string.back_camera), CameraUtil.findCameraId(activity, "back")));
        }
        CameraListAdapter adapter = new CameraListAdapter(activity, data, castMode, callback);
        cameraView.setAdapter(adapter);
        TextView cancel = view.findViewById(R.id.action_close);
        // The close button only dismisses. Choosing a camera is handled through CameraListAdapter
        // and the callback passed with castMode.
        cancel.setOnClickListener(v -> dismissDialog());
        alertDialog.setView(view);
        dialog = alertDialog.create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Uses the same dialog_remove layout as showSimpleDialog, but indents the title and closes on
     * OK without sending anything.
     */
    public static void showErrorDialog(final Activity activity) {
        dismissDialog();
        String title = activity.getString(R.string.title_fail);
        String message = activity.getString(R.string.message_device_offline);
        String action = activity.getString(R.string.action_ok);
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
        LayoutInflater inflater = activity.getLayoutInflater();
        @SuppressLint("InflateParams")
        View view = inflater.inflate(R.layout.dialog_remove, null);
        TextView titleView = view.findViewById(R.id.alert_title);
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) titleView.getLayoutParams();
        // The start margin is 64 times the stored density, truncated to whole pixels; a density of
        // 2.625 gives (int) 168.0 = 168 pixels.
        params.setMarginStart((int) (AppConfig.getInstance().getDensity() * 64));
        titleView.setLayoutParams(params);
        titleView.setText(title);
        TextView messageView = view.findViewById(R.id.alert_message);
        messageView.setText(message);
        TextView actionView = view.findViewById(R.id.action_ok);
        actionView.setText(action);
        actionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissDialog();
            }
        });
        alertDialog.setView(view);
        dialog = alertDialog.create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    public static void showExitMediaDialog(final Activity activity) {
        showSimpleDialog(activity,
                activity.getString(R.string.title_hint),
                activity.getString(R.string.message_exit_media),
                activity.getString(R.string.action_ok),
                v -> {
                    dismissDialog();
                    // Only a MediaActivity is finished. From any other activity the button just
                    // closes the dialog.
                    if (activity instanceof MediaActivity) {
                        activity.finish();
                    }
                });
    }

    public static void showExitShowMediaDialog(final Activity activity) {
        showSimpleDialog(activity,
                activity.getString(R.string.title_hint),
                activity.getString(R.string.message_exit_show_media),
                activity.getString(R.string.action_ok),
                v -> {
                    dismissDialog();
                    // Goes through the back-press dispatcher so the activity's registered back
                    // handling runs, rather than a plain finish.
                    if (activity instanceof ShowMediaActivity) {
                        ((ShowMediaActivity) activity).getOnBackPressedDispatcher().onBackPressed();
                    }
                });
    }

    public static void showRemoveDialog(Activity activity) {
        showTwoButtonDialog(activity,
                activity.getString(R.string.title_remove),
                activity.getString(R.string.message_remove_annotation),
                activity.getString(R.string.action_yes),
                activity.getString(R.string.action_cancel),
                v -> {
                    // Both buttons reach this listener after the dialog closes. Only the one with
                    // id action_ok sends the clear-annotation refresh; the other just closes.
                    dismissDialog();
                    int id = v.getId();
                    if (id == R.id.action_ok) {
                        CastMessages.sendClearAnnotationRefresh();
                    }
                });
    }

    /**
     * Asks the user to approve a cast from name. The answer goes back as a "approve" or "deny"
     * cast response.
     */
    public static void showCastPermissionDialog(final Activity activity,
                                                String name, String format, String thumbnail) {
        dismissDialog();
        boolean hasThumbnail = true;
        // Set after dismissDialog, which would otherwise clear it; it stays true until a later
        // dismissDialog closes this dialog.
        active = true;
        int image = R.drawable.ic_photo;
        String title = activity.getString(R.string.title_activate_cast);
        String type = "";
        // format must not be null, since a switch on a null String throws NullPointerException. An
        // unknown format leaves type empty, keeps the photo icon and still tries to load the
        // thumbnail.
        switch (format) {
            case "image":
                type = activity.getString(R.string.url_format_image);
                break;
            case "video":
                type = activity.getString(R.string.url_format_video);
                image = R.drawable.ic_video;
                break;
            case "camera":
                type = activity.getString(R.string.usb_camera);
                image = R.drawable.ic_camera;
                break;
            case "screen":
                type = activity.getString(R.string.screen_cast);
                image = R.drawable.ic_computer;
                break;
            // From this case onward the sources have no preview, so hasThumbnail is cleared and
            // only the fixed icon is shown.
            case "document":
                type = activity.getString(R.string.url_format_document);
                image = R.drawable.ic_doc;
                hasThumbnail = false;
                break;
            case "miracast":
                type = activity.getString(R.string.miracast);
                image = R.drawable.ic_miracast;
                hasThumbnail = false;
                break;
            case "airplay":
                type = activity.getString(R.string.airplay);
                image = R.drawable.ic_airplay;
                hasThumbnail = false;
                break;
            case "chromecast":
                type = activity.getString(R.string.ccast_title);
                image = R.drawable.ic_ccast;
                hasThumbnail = false;
                break;
            case "tx":
                type = activity.getString(R.string.screen_sharing);
                image = R.drawable.ic_tx;
                hasThumbnail = false;
                break;
            case "webcasting_screen":
                type = activity.getString(R.string.url_cast_screen);
                image = R.drawable.ic_yt;
                hasThumbnail = false;
                break;
        }
        // The formatted confirmation text has name and type colored with the title color.
        SpannableString message = ShareUtils.highlightText(activity.getString(R.string.message_cast_confirm, name, type),
                activity.getColor(R.color.title_text_color), name, type);
        String action = activity.getString(R.string.action_approve);
        String cancel = activity.getString(R.string.action_disapprove);
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
        LayoutInflater inflater = activity.getLayoutInflater();
        @SuppressLint("InflateParams")
        View view = inflater.inflate(R.layout.dialog_cast_permission, null);
        TextView titleView = view.findViewById(R.id.alert_title);
        titleView.setText(title);
        TextView messageView = view.findViewById(R.id.alert_message);
        messageView.setText(message);
        ImageView imageView = view.findViewById(R.id.image_thumb);

        // Sources without a preview show a fixed icon instead of a loaded thumbnail
        if (hasThumbnail) {
            // The format's icon is shown while the thumbnail loads and stays if loading fails.
            Glide.with(activity).load(thumbnail)
                    .placeholder(image).error(image).fitCenter().into(imageView);
        } else {
            imageView.setImageResource(image);
        }
        View.OnClickListener l = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The id is read before closing. Because dismissDialog runs first, a pending
                // reportCancel "cancel" response would go out before the approve or deny.
                int id = v.getId();
                dismissDialog();
                switch (id) {
                    case R.id.action_ok:
                        CastMessages.sendCastResponse("approve");
                        break;
                    case R.id.action_cancel:
                        CastMessages.sendCastResponse("deny");
                        break;
                }
            }
        };
        TextView okView = view.findViewById(R.id.action_ok);
        okView.setText(action);
        okView.setOnClickListener(l);
        TextView calView = view.findViewById(R.id.action_cancel);
        calView.setText(cancel);
        calView.setOnClickListener(l);
        alertDialog.setView(view);
        dialog = alertDialog.create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    public static void showHomeErrorDialog(Activity activity) {
        String message = activity.getString(R.string.message_launch_again);
        showHomeNoticeDialog(activity, message);
        // The reconnect state is reset right after the notice appears, not when the user taps OK.
        AppConfig.getInstance().resetReconnect();
    }

    /**
     * Shared by the home notices: one OK button that closes the dialog and then, on a HomeActivity
     * only, runs its back-press handling.
     */
    public static void showHomeNoticeDialog(Activity activity, String message) {
        dismissDialog();
        String title = activity.getString(R.string.title_notice);
        String action = activity.getString(R.string.action_ok);
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
        LayoutInflater inflater = activity.getLayoutInflater();
        @SuppressLint("InflateParams")
        View view = inflater.inflate(R.layout.dialog_remove, null);
        TextView titleView = view.findViewById(R.id.alert_title);
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) titleView.getLayoutParams();
        // Same 64-density-unit title indent as showErrorDialog.
        params.setMarginStart((int) (AppConfig.getInstance().getDensity() * 64));
        titleView.setLayoutParams(params);
        titleView.setText(title);
        TextView messageView = view.findViewById(R.id.alert_message);
        messageView.setText(message);
        TextView actionView = view.findViewById(R.id.action_ok);
        actionView.setText(action);
        actionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissDialog();
                if (activity instanceof HomeActivity) {
                    ((HomeActivity) activity).getOnBackPressedDispatcher().onBackPressed();
                }
            }
        });
        alertDialog.setView(view);
        dialog = alertDialog.create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    public static void showHomeWarningDialog(Activity activity) {
        String message = activity.getString(R.string.message_leave_while_sending);
        showHomeNoticeDialog(activity, message);
    }

    public static void showHomeConnectDialog(Activity activity) {
        String message = activity.getString(R.string.message_quickconnect);
        showHomeNoticeDialog(activity, message);
        // After the notice appears, a host whose uid is non-empty and was reached by NFC or BLE is
        // saved as a refresh intent for that uid, and the connect type is then reset.
        HostInfo hostInfo = ConnectionManager.getInstance().getHostInfo();
        if (hostInfo != null) {
            String userId = hostInfo.getUid();
            if (!TextUtils.isEmpty(userId) && WifiConnectHelper.isConnectedByNfcOrBle()) {
                PrefsStore.setRefreshIntent(activity, true, userId);
                WifiConnectHelper.setConnectType("", false);
            }
        }
    }

    public static void showHomeAlertDialog(Activity activity) {
        String message = activity.getString(R.string.message_home_notice);
        showHomeNoticeDialog(activity, message);
    }

    public static void showMessageDialogSafe(final Activity activity, View.OnClickListener onClickListener) {
        // Refuses to show for a null, finishing or destroyed activity and only logs an error.
        // Otherwise it works like showSafeMessageDialog with a different title.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            Logger.error("Activity is not in a valid state to show dialog.");
            return;
        }
        String title = activity.getString(R.string.title_great);
        String action = activity.getString(R.string.action_cancel);
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
        LayoutInflater inflater = activity.getLayoutInflater();
        @SuppressLint("InflateParams")
        View view = inflater.inflate(R.layout.dialog_alert, null);
        TextView titleView = view.findViewById(R.id.alert_title);
        titleView.setText(title);
        TextView actionView = view.findViewById(R.id.action_ok);
        actionView.setText(action);
        actionView.setOnClickListener(onClickListener);
        alertDialog.setView(view);
        // As in showSafeMessageDialog, the old dialog is cancelled directly, so reportCancel and
        // active are not touched.
        try {
            if (dialog != null) {
                dialog.cancel();
            }
        } catch (Exception e) {
            Logger.logException(e, "Failed to dismiss previous dialog safely");
        } finally {
            dialog = null;
        }
        dialog = alertDialog.create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    public static void showStorageSetupDialog(final Activity activity, final StorageSetupCallback callback) {
        showTwoButtonDialog(activity,
                activity.getString(R.string.title_storage_setup),
                activity.getString(R.string.message_storage_setup),
                activity.getString(R.string.action_ok),
                activity.getString(R.string.action_cancel),
                v -> {
                    dismissDialog();
                    int id = v.getId();
                    // Cancel only closes. OK also saves a directory, disconnects and then runs the
                    // callback, in that order.
                    if (id == R.id.action_ok) {
                        // The first entry of getExternalFilesDirs is the app's directory on
                        // primary shared storage. Its path becomes the saved directory.
                        String directory = activity.getExternalFilesDirs(null)[0].getPath();
                        StorageHelper.saveDirectory(directory);
                        CastMessages.sendDisconnect();
                        callback.onSetup();
                    }
                });
    }

    public static void showStorageResetDialog(final Activity activity, final StorageResetCallback callback) {
        showTwoButtonDialog(activity,
                activity.getString(R.string.title_storage_setup),
                activity.getString(R.string.message_storage_setting_reset),
                activity.getString(R.string.action_ok),
                activity.getString(R.string.action_cancel),
                v -> {
                    dismissDialog();
                    int id = v.getId();
                    if (id == R.id.action_ok) {
                        String directory = activity.getExternalFilesDirs(null)[0].getPath();
                        StorageHelper.saveDirectory(directory);
                        // Reset differs from setup only in message text and in calling
                        // sendDisconnectAll where setup calls sendDisconnect.
                        CastMessages.sendDisconnectAll();
                        callback.onReset();
                    }
                });
    }

    /**
     * Unlike most show methods, it does not call dismissDialog first, so a previous dialog stays
     * open and a pending reportCancel is not sent. Both buttons share l.
     */
    public static void showApproveDialog(Activity activity, String name, View.OnClickListener l) {
        String title = activity.getString(R.string.title_permission_request);
        SpannableString message = ShareUtils.highlightText(activity.getString(R.string.message_moderator, name),
                activity.getColor(R.color.title_text_color), name);
        String ok = activity.getString(R.string.action_ok);
        String cancel = activity.getString(R.string.action_cancel);
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
        LayoutInflater inflater = activity.getLayoutInflater();
        @SuppressLint("InflateParams")
        View view = inflater.inflate(R.layout.dialog_permission_request, null);
        TextView titleView = view.findViewById(R.id.alert_title);
        titleView.setText(title);
        TextView messageView = view.findViewById(R.id.alert_message);
        messageView.setText(message);
        TextView actionView = view.findViewById(R.id.action_ok);
        actionView.setText(ok);
        actionView.setOnClickListener(l);
        TextView calView = view.findViewById(R.id.action_cancel);
        calView.setText(cancel);
        calView.setOnClickListener(l);
        alertDialog.setView(view);
        dialog = alertDialog.create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Both host-enable variants share this. OK closes the dialog and posts an enable_host_btn
     * EventMessage on the default EventBus.
     */
    private static void showHostEnableDialog(Activity activity, String message) {
        showSimpleDialog(activity,
                activity.getString(R.string.title_host_disable),
                message,
                activity.getString(R.string.action_ok),
                v -> {
                    dismissDialog();
                    EventBus.getDefault().post(new EventMessage("enable_host_btn"));
                });
    }

    public static void showHostEnablePrompt(Activity activity) {
        String message = activity.getString(R.string.message_hostui_off);
        showHostEnableDialog(activity, message);
    }

    public static void showHostEnableNotice(Activity activity) {
        String message = activity.getString(R.string.message_hostui_off_enable_hint);
        showHostEnableDialog(activity, message);
    }

    /**
     * Does not call dismissDialog first. Both buttons go to l. The timer keeps running until it
     * ends or cancelCountdown stops it, even after the dialog is closed.
     */
    public static void showCountdownDialog(Activity activity, View.OnClickListener l) {
        String title = activity.getString(R.string.title_quit);
        String message = activity.getString(R.string.message_quit_confirm);
        String ok = activity.getString(R.string.action_ok);
        String cancel = activity.getString(R.string.action_reject);
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
        LayoutInflater inflater = activity.getLayoutInflater();
        @SuppressLint("InflateParams")
        View view = inflater.inflate(R.layout.dialog_countdown_alert, null);
        TextView titleView = view.findViewById(R.id.alert_title);
        titleView.setText(title);
        TextView messageView = view.findViewById(R.id.alert_message);
        messageView.setText(message);
        TextView countView = view.findViewById(R.id.alert_count);
        TextView actionView = view.findViewById(R.id.action_ok);
        actionView.setText(ok);
        actionView.setOnClickListener(l);
        TextView calView = view.findViewById(R.id.action_cancel);
        calView.setText(cancel);
        calView.setOnClickListener(l);
        // Counts 120 seconds down in one-second ticks.
        countDownTimer = new CountDownTimer(120000, 1000) {
            @Override
            public void onTick(long restTime) {
                // restTime is in milliseconds left and is cut to whole seconds, so 119400 gives
                // "(119s)". The span runs from index 1 to length minus 2, which colors only the
                // digits: in "(119s)" (length 6) that is 1 to 4, "119".
                String tips = "(" + (restTime / 1000) + "s)";
                SpannableString spannableString = new SpannableString(tips);
                ForegroundColorSpan colorSpan = new ForegroundColorSpan(activity.getColor(R.color.title_text_color));
                spannableString.setSpan(colorSpan, 1, tips.length() - 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                countView.setText(spannableString);
            }

            @Override
            public void onFinish() {
                // When time runs out, the reject button is disabled and the count is hidden,
                // leaving only the OK button usable.
                calView.setEnabled(false);
                countView.setVisibility(View.GONE);
            }
        };
        alertDialog.setView(view);
        dialog = alertDialog.create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        // The timer starts only after the dialog is shown.
        countDownTimer.start();
    }

    /**
     * Shows the same message and enable_host_btn event as showHostEnableDialog, but with the
     * indented-title variant of the dialog_remove layout.
     */
    public static void showHostEnableConfirm(final Activity activity) {
        dismissDialog();
        String title = activity.getString(R.string.title_host_disable);
        String message = activity.getString(R.string.message_hostui_off_enable);
        String action = activity.getString(R.string.action_ok);
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
        LayoutInflater inflater = activity.getLayoutInflater();
        @SuppressLint("InflateParams")
        View view = inflater.inflate(R.layout.dialog_remove, null);
        TextView titleView = view.findViewById(R.id.alert_title);
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) titleView.getLayoutParams();
        params.setMarginStart((int) (AppConfig.getInstance().getDensity() * 64));
        titleView.setLayoutParams(params);
        titleView.setText(title);
        TextView messageView = view.findViewById(R.id.alert_message);
        messageView.setText(message);
        TextView actionView = view.findViewById(R.id.action_ok);
        actionView.setText(action);
        actionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissDialog();
                EventBus.getDefault().post(new EventMessage("enable_host_btn"));
            }
        });
        alertDialog.setView(view);
        dialog = alertDialog.create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    public static void showPermissionRequestDialog(Activity activity,
                                                   String name, View.OnClickListener l) {
        // The request text is formatted with name, and name is highlighted in the title color.
        String message = activity.getString(R.string.request_hint, name);
        message = ShareUtils.highlightText(message, activity.getColor(R.color.title_text_color), name).toString();
        showTwoButtonDialog(activity,
                activity.getString(R.string.permission_desc),
                message,
                activity.getString(R.string.action_approve),
                activity.getString(R.string.action_disapprove),
                l);
        // after showTwoButtonDialog, whose dismissDialog() of a showing dialog clears active
        active = true;
    }

    /**
     * Save and cancel both go to l, which must close the dialog.
     */
    public static void showSaveDialog(Activity activity, View.OnClickListener l) {
        showTwoButtonDialog(activity,
                activity.getString(R.string.title_save_ink),
                activity.getString(R.string.save_hint),
                activity.getString(R.string.action_save),
                activity.getString(R.string.action_cancel),
                l);
    }

    /**
     * OK is a builder positive button. The dialog closes by itself after that click, not through
     * dismissDialog, so active and reportCancel are left as they were.
     */
    public static void showNameInputDialog(Activity activity) {
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        int height = activity.getResources().getDisplayMetrics().heightPixels;
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
        @SuppressLint("InflateParams")
        View view = activity.getLayoutInflater().inflate(R.layout.dialog_name_input, null);
        alertDialog.setView(view);
        alertDialog.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The click parameter named dialog hides the static field, so the current dialog
                // is read through getCurrentDialog(). It must still be this dialog when OK is
                // pressed.
                EditText editText = getCurrentDialog().findViewById(R.id.message_content);
                String message = editText.getText().toString();
                CastMessages.sendTextInput(message);
            }
        });
        dialog = alertDialog.create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(activity.getColor(R.color.window_bg_color)));
        // The size uses integer math: a 1080 x 1920 screen gives 1080*4/5 = 864 by 1920*2/9 = 426
        // pixels, since 3840/9 is truncated.
        dialog.getWindow().setLayout(width * 4 / 5, height * 2 / 9);
    }

    public static void showExitShowMediaConfirm(final Activity activity) {
        showSimpleDialog(activity,
                activity.getString(R.string.title_hint),
                activity.getString(R.string.message_exit_show_media_confirm),
                activity.getString(R.string.action_ok),
                v -> {
                    dismissDialog();
                    if (activity instanceof ShowMediaActivity) {
                        // The request code is reset to its default before leaving. The other
                        // show-media exit dialogs skip this step.
                        RequestCodeHolder.getInstance().setRequestCode(RequestCodeHolder.getInstance().getDefaultRequestCode());
                        ((ShowMediaActivity) activity).getOnBackPressedDispatcher().onBackPressed();
                    }
                });
    }

    /**
     * Both item actions share l; the cancel button only closes.
     */
    public static void showItemDialog(Activity activity, String title, String content,
                                      View.OnClickListener l) {
        dismissDialog();
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
        @SuppressLint("InflateParams")
        View view = activity.getLayoutInflater().inflate(R.layout.dialog_item, null);
        TextView titleView = view.findViewById(R.id.alert_title);
        titleView.setText(title);
        View bookmarkView = view.findViewById(R.id.item_bookmark);
        View shareView = view.findViewById(R.id.item_share);
        TextView contentView = view.findViewById(R.id.item_content);
        contentView.setText(content);
        // content must not be null. If it equals any of five hint strings, the icon, bookmark and
        // content views are disabled, while the share view stays enabled.
        if (content.equals(activity.getString(R.string.damaged_hint))
                || content.equals(activity.getString(R.string.locked_hint))
                || content.equals(activity.getString(R.string.encrypted_hint))
                || content.equals(activity.getString(R.string.adobe_encrypted_hint))
                || content.equals(activity.getString(R.string.over_hint))) {
            view.findViewById(R.id.item_drawable).setEnabled(false);
            bookmarkView.setEnabled(false);
            contentView.setEnabled(false);
        }
        // A disabled bookmark view keeps this listener but does not deliver clicks to it.
        bookmarkView.setOnClickListener(l);
        shareView.setOnClickListener(l);
        TextView cancel = view.findViewById(R.id.action_close);
        cancel.setOnClickListener(v -> dismissDialog());
        alertDialog.setView(view);
        dialog = alertDialog.create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * As with every showSimpleDialog caller that passes its own listener, l receives the OK click
     * and must call dismissDialog to close the non-cancelable dialog.
     */
    public static void showNoticeDialog(Activity activity, View.OnClickListener l) {
        showSimpleDialog(activity,
                activity.getString(R.string.title_warning),
                activity.getString(R.string.message_share_cancel),
                activity.getString(R.string.action_ok),
                l);
    }

    public static void showWarningDialog(Activity activity, View.OnClickListener l) {
        showSimpleDialog(activity,
                activity.getString(R.string.title_warning),
                activity.getString(R.string.message_leave_share),
                activity.getString(R.string.action_ok),
                l);
    }

    public static void showErrorNotice(Activity activity, View.OnClickListener l) {
        showSimpleDialog(activity,
                activity.getString(R.string.title_offline),
                activity.getString(R.string.error_internet),
                activity.getString(R.string.action_ok),
                l);
    }

    public static void showOfflineDialog(Activity activity) {
        showSimpleDialog(activity,
                activity.getString(R.string.title_disconnected),
                activity.getString(R.string.message_offline),
                activity.getString(R.string.action_ok),
                v -> dismissDialog());
        // The reconnect type is reset to 0 as soon as the dialog appears, whatever the user does.
        AppConfig.getInstance().setReconnectType(0);
    }

    public static void showPermissionNotice(Activity activity, View.OnClickListener l) {
        showSimpleDialog(activity,
                activity.getString(R.string.title_permission_denied),
                activity.getString(R.string.permission_hint),
                activity.getString(R.string.action_ok),
                l);
    }

    public static void showRetryNotice(Activity activity) {
        // Closes any current dialog, sending a pending cancel report, before the retry notice
        // replaces it.
        dismissDialog();
        showSimpleDialog(activity,
                activity.getString(R.string.retry),
                activity.getString(R.string.result_try_again),
                activity.getString(R.string.action_ok),
                v -> dismissDialog());
    }

    /**
     * message is shown as given under the notice title; l runs on OK.
     */
    public static void showTextDialog(Activity activity, String message, View.OnClickListener l) {
        showSimpleDialog(activity,
                activity.getString(R.string.title_notice),
                message,
                activity.getString(R.string.action_ok),
                l);
    }

    public static void showNoNetworkDialog(Activity activity) {
        showSimpleDialog(activity,
                activity.getString(R.string.title_permission_denied),
                activity.getString(R.string.permission_content),
                activity.getString(R.string.action_ok),
                v -> dismissDialog());
    }

    public static void showSaveConfirmDialog(Activity activity, View.OnClickListener l) {
        showTwoButtonDialog(activity,
                activity.getString(R.string.title_save_confirm),
                activity.getString(R.string.save_confirm_hint),
                activity.getString(R.string.action_save),
                activity.getString(R.string.action_cancel),
                l);
    }

    public static void showWifiDialog(Activity activity, boolean isConnected) {
        // With a connection, the two-button form opens the system Wi-Fi settings on OK after
        // closing. Without one, the single button only closes.
        if (isConnected) {
            showTwoButtonDialog(activity,
                    activity.getString(R.string.title_permission_denied),
                    activity.getString(R.string.wifi_setting_hint),
                    activity.getString(R.string.action_save),
                    activity.getString(R.string.action_cancel),
                    v -> {
                        dismissDialog();
                        int id = v.getId();
                        if (id == R.id.action_ok) {
                            activity.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                        }
                    });
        } else {
            showSimpleDialog(activity,
                    activity.getString(R.string.title_permission_denied),
                    activity.getString(R.string.wifi_stop_hint),
                    activity.getString(R.string.action_ok),
                    v -> dismissDialog());
        }
    }

    public static void showWifiChoiceDialog(Activity activity, boolean isConnected, View.OnClickListener l) {
        // Makes the same choice as showWifiDialog, but in the connected case the caller's l
        // handles both buttons and any follow-up.
        if (isConnected) {
            showTwoButtonDialog(activity,
                    activity.getString(R.string.title_permission_denied),
                    activity.getString(R.string.wifi_setting_hint),
                    activity.getString(R.string.action_save),
                    activity.getString(R.string.action_cancel),
                    l);
        } else {
            showSimpleDialog(activity,
                    activity.getString(R.string.title_permission_denied),
                    activity.getString(R.string.wifi_stop_hint),
                    activity.getString(R.string.action_ok),
                    v -> dismissDialog());
        }
    }

    public static void showSettingsDialog(Activity activity) {
        showSimpleDialog(activity,
                activity.getString(R.string.title_setting),
                activity.getString(R.string.setting_hint),
                activity.getString(R.string.action_ok),
                v -> dismissDialog());
    }

    public static void showAccessDialog(Activity activity, View.OnClickListener l) {
        showSimpleDialog(activity,
                activity.getString(R.string.title_permission_denied),
                activity.getString(R.string.access_question),
                activity.getString(R.string.action_ok),
                l);
    }

    public static void showMessageNotice(Activity activity, String message) {
        showSimpleDialog(activity,
                activity.getString(R.string.title_time_out),
                message,
                activity.getString(R.string.action_ok),
                v -> dismissDialog());
        // As in showOfflineDialog, the reconnect type is reset to 0 right after showing.
        AppConfig.getInstance().setReconnectType(0);
    }

    public static void showDiscardDialog(Activity activity, View.OnClickListener l) {
        showTwoButtonDialog(activity,
                activity.getString(R.string.title_ink_tip),
                activity.getString(R.string.message_ink_confirm),
                activity.getString(R.string.action_ok),
                activity.getString(R.string.action_cancel),
                l);
    }

    /**
     * Package-level access to the tracked dialog. It is null before any dialog has been shown and
     * may already be closed.
     */
    static AlertDialog getCurrentDialog() {
        return dialog;
    }

    public static void showActionDialog(Activity activity, ActionCallback callback) {
        showSimpleDialog(activity,
                activity.getString(R.string.action_rejected_title),
                activity.getString(R.string.action_rejected_desc),
                activity.getString(R.string.action_ok),
                v -> {
                    // The dialog closes before the callback runs. If the callback shows another
                    // dialog, the new one is not dismissed by this click.
                    dismissDialog();
                    if (callback != null) {
                        callback.onAction();
                    }
                });
    }

    /**
     * Lets package code arm or disarm the cancel report. It takes effect on the next dismissDialog
     * of a dialog that is still showing.
     */
    static void setReportCancel(boolean reportCancel) {
        DialogHelper.reportCancel = reportCancel;
    }

    public static void showRetryActionDialog(final Activity activity, ActionCallback callback) {
        showSimpleDialog(activity,
                activity.getString(R.string.action_rejected_title),
                activity.getString(R.string.no_action_desc),
                activity.getString(R.string.action_ok),
                v -> {
                    // Same order as showActionDialog: close first, then run the callback if one
                    // was given.
                    dismissDialog();
                    if (callback != null) {
                        callback.onAction();
                    }
                });
    }

    public static void cancelCountdown() {
        if (countDownTimer != null) {
            // Stops only the timer of the latest countdown dialog and leaves the dialog itself
            // open. It does nothing before any countdown has been shown.
            countDownTimer.cancel();
        }
    }

    public static void showExitShowMediaNotice(final Activity activity) {
        showSimpleDialog(activity,
                activity.getString(R.string.title_hint),
                activity.getString(R.string.close_media_hint),
                activity.getString(R.string.action_ok),
                v -> {
                    dismissDialog();
                    if (activity instanceof ShowMediaActivity) {
                        ((ShowMediaActivity) activity).getOnBackPressedDispatcher().onBackPressed();
                    }
                });
    }

    /**
     * The shared one-button builder. It first closes any current dialog through dismissDialog, so
     * a pending reportCancel goes out, then shows a non-cancelable dialog on the dialog_remove
     * layout whose button runs l. Back and outside touches do nothing, so l decides whether the
     * dialog closes.
     */
    private static void showSimpleDialog(Activity activity, String title, String message,
                                         String action, View.OnClickListener l) {
        dismissDialog();
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
        LayoutInflater inflater = activity.getLayoutInflater();
        @SuppressLint("InflateParams")
        View view = inflater.inflate(R.layout.dialog_remove, null);
        TextView titleView = view.findViewById(R.id.alert_title);
        titleView.setText(title);
        TextView messageView = view.findViewById(R.id.alert_message);
        messageView.setText(message);
        TextView actionView = view.findViewById(R.id.action_ok);
        actionView.setText(action);
        actionView.setOnClickListener(l);
        alertDialog.setView(view);
        dialog = alertDialog.create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    public static void showStorageCheckDialog(Activity activity, View.OnClickListener l) {
        dismissDialog();
        // The flags are set after dismissDialog, which would otherwise reset them. When l later
        // closes through dismissDialog, a "cancel" cast response is sent and active is cleared.
        active = true;
        reportCancel = true;
        String title = activity.getString(R.string.title_fail);
        String message = activity.getString(R.string.message_disconnect);
        String action = activity.getString(R.string.action_cancel);
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
        LayoutInflater inflater = activity.getLayoutInflater();
        @SuppressLint("InflateParams")
        View view = inflater.inflate(R.layout.dialog_local_storage, null);
        TextView titleView = view.findViewById(R.id.alert_title);
        titleView.setText(title);
        TextView messageView = view.findViewById(R.id.alert_message);
        messageView.setText(message);
        TextView actionView = view.findViewById(R.id.action_ok);
        actionView.setText(action);
        actionView.setOnClickListener(l);
        alertDialog.setView(view);
        dialog = alertDialog.create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Two-button counterpart of showSimpleDialog on the dialog_permission_request layout. Both
     * buttons get l, which tells them apart by id (action_ok or action_cancel).
     */
    private static void showTwoButtonDialog(Activity activity, String title, String message,
                                            String action, String cancel, View.OnClickListener l) {
        dismissDialog();
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
        LayoutInflater inflater = activity.getLayoutInflater();
        @SuppressLint("InflateParams")
        View view = inflater.inflate(R.layout.dialog_permission_request, null);
        TextView titleView = view.findViewById(R.id.alert_title);
        titleView.setText(title);
        TextView messageView = view.findViewById(R.id.alert_message);
        messageView.setText(message);
        TextView actionView = view.findViewById(R.id.action_ok);
        actionView.setText(action);
        actionView.setOnClickListener(l);
        TextView calView = view.findViewById(R.id.action_cancel);
        calView.setText(cancel);
        calView.setOnClickListener(l);
        alertDialog.setView(view);
        dialog = alertDialog.create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Shown while sending to name. Its one button cancels the transfer and re-enables the host
     * button; back and outside touches are ignored.
     */
    public static void showSendDialog(Activity activity, String name) {
        dismissDialog();
        active = true;
        reportCancel = true;
        String title = activity.getString(R.string.title_host_disable);
        SpannableString message = ShareUtils.highlightText(activity.getString(R.string.message_send_screen, name),
                activity.getColor(R.color.title_text_color), name);
        String action = activity.getString(R.string.action_cancel);
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
        LayoutInflater inflater = activity.getLayoutInflater();
        @SuppressLint("InflateParams")
        View view = inflater.inflate(R.layout.dialog_local_storage, null);
        TextView titleView = view.findViewById(R.id.alert_title);
        titleView.setText(title);
        TextView messageView = view.findViewById(R.id.alert_message);
        messageView.setText(message);
        TextView actionView = view.findViewById(R.id.action_ok);
        actionView.setText(action);
        actionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cleared before dismissDialog so the generic "cancel" cast response is not sent
                // as well. The transfer-cancel action goes out instead, then the enable_host_btn
                // event.
                reportCancel = false;
                CastMessages.sendTransferAction("cancel");
                dismissDialog();
                EventBus.getDefault().post(new EventMessage("enable_host_btn"));
            }
        });
        alertDialog.setView(view);
        dialog = alertDialog.create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * The cast-forbidden notices differ only in their message, and their button only closes.
     */
    public static void showCastForbidAll(Activity activity) {
        showSimpleDialog(activity,
                activity.getString(R.string.title_cast_forbidden),
                activity.getString(R.string.message_cast_forbid_all),
                activity.getString(R.string.action_ok),
                v -> dismissDialog());
    }

    public static void showCastForbidDoNotDisturb(Activity activity) {
        showSimpleDialog(activity,
                activity.getString(R.string.title_cast_forbidden),
                activity.getString(R.string.message_cast_forbid_do_not_disturb),
                activity.getString(R.string.action_ok),
                v -> dismissDialog());
    }

    public static void showCastForbidVideo(Activity activity) {
        showSimpleDialog(activity,
                activity.getString(R.string.title_cast_forbidden),
                activity.getString(R.string.message_cast_forbid_video),
                activity.getString(R.string.action_ok),
                v -> dismissDialog());
    }

    /**
     * The cast answer came from the moderator; l must close the dialog.
     */
    public static void showControllerDialog(Activity activity, View.OnClickListener l) {
        showSimpleDialog(activity,
                activity.getString(R.string.title_notice),
                activity.getString(R.string.message_controller),
                activity.getString(R.string.action_ok),
                l);
    }

    /**
     * The connection-failure notices share one title and a close-only button; only the message
     * varies.
     */
    public static void showConnectionFullDialog(Activity activity) {
        showSimpleDialog(activity,
                activity.getString(R.string.title_connection_failed),
                activity.getString(R.string.message_connection_full),
                activity.getString(R.string.action_ok),
                v -> dismissDialog());
    }

    public static void showConnectionDeniedDialog(Activity activity) {
        showSimpleDialog(activity,
                activity.getString(R.string.title_connection_failed),
                activity.getString(R.string.message_connection_denied),
                activity.getString(R.string.action_ok),
                v -> dismissDialog());
    }

    public static void showDoNotDisturbDialog(Activity activity) {
        showSimpleDialog(activity,
                activity.getString(R.string.title_connection_failed),
                activity.getString(R.string.message_do_not_disturb),
                activity.getString(R.string.action_ok),
                v -> dismissDialog());
    }

    public static void showReconnectDeniedDialog(Activity activity) {
        showSimpleDialog(activity,
                activity.getString(R.string.title_connection_failed),
                activity.getString(R.string.message_reconnect_denied),
                activity.getString(R.string.action_ok),
                v -> dismissDialog());
    }

    public static void showConnectFailedDialog(Activity activity) {
        showSimpleDialog(activity,
                activity.getString(R.string.title_connection_failed),
                activity.getString(R.string.message_connect_failed),
                activity.getString(R.string.action_ok),
                v -> dismissDialog());
    }

    /**
     * Shown while a link to a receiver is being made; its one button is handed to l.
     */
    public static void showConnectingDialog(Activity activity, View.OnClickListener l) {
        showSimpleDialog(activity,
                activity.getString(R.string.title_connecting),
                activity.getString(R.string.message_connecting),
                activity.getString(R.string.action_cancel),
                l);
    }

    public static void showNfcDisabledDialog(Activity activity) {
        showSimpleDialog(activity,
                activity.getString(R.string.title_notice),
                activity.getString(R.string.message_nfc_disabled),
                activity.getString(R.string.action_ok),
                v -> dismissDialog());
    }

    /**
     * This app is newer than the receiver. The callback, when given, runs after the dialog closes.
     */
    public static void showVersionNoticeDialog(Activity activity, ActionCallback callback) {
        showSimpleDialog(activity,
                activity.getString(R.string.title_notice),
                activity.getString(R.string.message_version_newer),
                activity.getString(R.string.action_ok),
                v -> {
                    // Closing before the callback means a dialog the callback opens is not
                    // dismissed by this click.
                    dismissDialog();
                    if (callback != null) {
                        callback.onAction();
                    }
                });
    }

    /**
     * This app is older than the receiver; the callback opens the update.
     */
    public static void showUpdateAppDialog(Activity activity, ActionCallback callback) {
        showSimpleDialog(activity,
                activity.getString(R.string.title_notice),
                activity.getString(R.string.message_update_app),
                activity.getString(R.string.update),
                v -> {
                    // Same order as the version notice: the dialog is closed, then the callback
                    // runs if given.
                    dismissDialog();
                    if (callback != null) {
                        callback.onAction();
                    }
                });
    }

    /**
     * Actions on one client of the host list (layout dialog_client_menu). l gets both actions,
     * told apart by R.id.tv_transfer and R.id.tv_abandon; the cancel button only closes.
     */
    public static void showClientMenu(Activity activity, String name, String message, View.OnClickListener l) {
        // Closes any current dialog first, sending a pending cancel report if there is one. The
        // title shows the client's name.
        dismissDialog();
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
        LayoutInflater inflater = activity.getLayoutInflater();
        @SuppressLint("InflateParams")
        View view = inflater.inflate(R.layout.dialog_client_menu, null);
        TextView titleView = view.findViewById(R.id.alert_title);
        titleView.setText(name);
        TextView messageView = view.findViewById(R.id.alert_message);
        messageView.setText(message);
        view.findViewById(R.id.tv_transfer).setOnClickListener(l);
        view.findViewById(R.id.tv_abandon).setOnClickListener(l);
        view.findViewById(R.id.action_cancel).setOnClickListener(v -> dismissDialog());
        alertDialog.setView(view);
        dialog = alertDialog.create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Confirms giving up the host role (layout dialog_abandon_confirm). l gets both buttons, told
     * apart by R.id.btn_abandon and R.id.action_cancel, and must close the dialog.
     */
    public static void showAbandonConfirm(Activity activity, View.OnClickListener l) {
        // Closes any current dialog first, sending a pending cancel report if one is armed, before
        // the confirmation replaces it.
        dismissDialog();
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
        LayoutInflater inflater = activity.getLayoutInflater();
        @SuppressLint("InflateParams")
        View view = inflater.inflate(R.layout.dialog_abandon_confirm, null);
        TextView titleView = view.findViewById(R.id.alert_title);
        titleView.setText(activity.getString(R.string.title_confirm));
        TextView messageView = view.findViewById(R.id.alert_message);
        messageView.setText(activity.getString(R.string.message_abandon_confirm));
        view.findViewById(R.id.btn_abandon).setOnClickListener(l);
        view.findViewById(R.id.action_cancel).setOnClickListener(l);
        alertDialog.setView(view);
        dialog = alertDialog.create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }
}
