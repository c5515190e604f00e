/*
 * Builds and reads the JSON messages this device exchanges with a host over the SocketClient
 * singleton. Send methods fill either a bean, which Gson turns into text for sendAsync, or a
 * JSONObject, which goes to sendJson; each message carries a "type" and usually a "cmd". Receive
 * methods take raw message text and mostly gate on hasAllKeys and on the type and cmd values,
 * ignoring anything that does not match. A match then updates the AppConfig and ConnectionManager
 * singletons, posts an EventMessage on the default EventBus, shows a dialog or notification, or
 * calls the listener passed in. The only state held here is the static appList, which
 * receiveAllAppsResponse refills and getAppList exposes.
 */
package app.cast;

import org.greenrobot.eventbus.EventBus;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.brarovex.qshare.MyApplication;
import com.brarovex.qshare.R;
import com.brarovex.qshare.bean.annotation.TouchRequest;
import com.brarovex.qshare.bean.annotation.ZoomRequest;
import com.brarovex.qshare.bean.cast.AudioControl;
import com.brarovex.qshare.bean.cast.CastAction;
import com.brarovex.qshare.bean.cast.CastRequest;
import com.brarovex.qshare.bean.cast.Controller;
import com.brarovex.qshare.bean.cast.HostTouch.HostTouchRequest;
import com.brarovex.qshare.bean.cast.HostWebrtcClose;
import com.brarovex.qshare.bean.cast.TcpCastRequest;
import com.brarovex.qshare.bean.mediashare.Data;
import com.brarovex.qshare.bean.mediashare.ListItem;
import com.brarovex.qshare.bean.mediashare.MediaAction;
import com.brarovex.qshare.bean.mediashare.MediaList;
import com.brarovex.qshare.bean.peer.ClientConnection;
import com.brarovex.qshare.bean.peer.ClientInfo;
import com.brarovex.qshare.bean.peer.ClientPermission;
import com.brarovex.qshare.bean.peer.ClientRefreshArray;
import com.brarovex.qshare.bean.peer.ConnectPassword;
import com.brarovex.qshare.bean.peer.ConnectPasswordResult;
import com.brarovex.qshare.bean.peer.HostAuthMode;
import com.brarovex.qshare.bean.peer.HostInfo;
import com.brarovex.qshare.bean.peer.HostRefresh;
import com.brarovex.qshare.bean.peer.HostTypeSync;
import com.brarovex.qshare.bean.transfer.ClientList;
import com.brarovex.qshare.bean.transfer.TransferAction;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.Objects;

import app.common.DialogHelper;
import app.common.NotificationHelper;
import app.common.ShareUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import logging.Logger;

public class CastMessages {

    /**
     * Apps reported by the host in the last allApps response, in the order of its "list" array.
     * The list is cleared and refilled in place, so any reference obtained from getAppList sees
     * later refills.
     */
    private static final ArrayList<ShareUtils.ShareInfo> appList = new ArrayList<>();

    /**
     * Callback for receiveAllAppsResponse. It receives the raw "list" array rather than the parsed
     * ShareInfo entries, which are already in appList when it runs.
     */
    public interface AppListListener {
        void onAppList(final JSONArray appList);
    }

    /**
     * Asks the host to start a cast. The message carries this device's ip, name and uid from
     * AppConfig, the category and thumbnail url given here, and the auto-reconnect flag. castType
     * must not be null because it is compared with equals.
     */
    public static void sendCastRequest(final String castType, final String thumbUrl, final boolean isAutoReconnect) {
        CastRequest castRequest = new CastRequest();
        castRequest.setType("castRequest");
        castRequest.setCmd("request");
        castRequest.setIp(AppConfig.getInstance().getClientIp());
        castRequest.setName(AppConfig.getInstance().getDeviceName());
        castRequest.setUrl(thumbUrl);
        castRequest.setCategory(castType);
        castRequest.setUid(AppConfig.getInstance().getUid());
        castRequest.setAutoReconnect(isAutoReconnect);
        // Only the category "screen" is sent with castType "duplicate"; any other category, for
        // example "video", sends an empty castType.
        final boolean isWebrtc = castType.equals("screen");
        castRequest.setCastType(isWebrtc ? "duplicate" : "");
        Logger.d("isAutoReconnect: " + isAutoReconnect);
        SocketClient socketClient = SocketClient.getInstance();
        socketClient.sendAsync(new Gson().toJson(castRequest));
    }

    /**
     * Picks the forbid dialog by forbidType: "all", "doNotDisturb" or "video". Any other value
     * shows no dialog at all.
     */
    private static void showCastForbidDialog(Activity activity, String forbidType) {
        switch (forbidType) {
            case "all":
                DialogHelper.showCastForbidAll(activity);
                break;
            case "doNotDisturb":
                DialogHelper.showCastForbidDoNotDisturb(activity);
                break;
            case "video":
                DialogHelper.showCastForbidVideo(activity);
                break;
        }
    }

    /**
     * Handles the host's answer to a cast request. A message must have type, cmd and action keys,
     * with type "castRequest" and cmd "response", before the action is dispatched to the listener.
     * Approve, deny, close and cancel call the matching listener method on the calling thread,
     * while forbid is handled here on the UI thread without the listener.
     */
    public static void receiveCastAction(final Activity activity, String json, CastActionListener castActionListener) {
        if (hasAllKeys(json, "type", "cmd", "action")) {
            Gson gson = new Gson();
            final CastAction castAction = gson.fromJson(json, CastAction.class);
            if (castAction.getType().equals("castRequest") && castAction.getCmd().equals("response")) {
                Logger.d("receiveCastAction: " + json);
                String action = castAction.getAction();
                int castMode;
                // The action text is first turned into a number and then dispatched by that
                // number. For example "deny" becomes 3 and calls onDeny. An unknown action becomes
                // -1, and that matches no case, so nothing happens.
                switch (action) {
                    case "close":
                        castMode = 4;
                        break;
                    case "forbid":
                        castMode = 1;
                        break;
                    case "approve":
                        castMode = 2;
                        break;
                    case "deny":
                        castMode = 3;
                        break;
                    case "cancel":
                        castMode = 0;
                        break;
                    default:
                        castMode = -1;
                        break;
                }
                switch (castMode) {
                    case 4:
                        castActionListener.onClose();
                        break;
                    case 1:
                        // The forbid path touches views, so it runs on the activity's UI thread.
                        // It re-enables the cast button through the "enable_cast_btn" event before
                        // showing the dialog that matches forbidType.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                EventBus.getDefault().post(new EventMessage("enable_cast_btn"));
                                showCastForbidDialog(activity, castAction.getForbidType());
                            }
                        });
                        return;
                    case 2:
                        castActionListener.onApprove();
                        return;
                    case 3:
                        castActionListener.onDeny();
                        return;
                    case 0:
                        castActionListener.onCancel();
                        break;
                }
            }
        }
    }

    /**
     * Implemented by the caller of receiveCastAction. A forbid answer never reaches it.
     */
    public interface CastActionListener {
        void onCancel();

        void onApprove();

        void onDeny();

        void onClose();
    }

    /**
     * Replies to a cast request with the given action, using type "castRequest" and cmd "response"
     * and identifying this device by the ip, name and uid from AppConfig.
     */
    public static void sendCastResponse(String action) {
        CastAction castAction = new CastAction();
        castAction.setType("castRequest");
        castAction.setCmd("response");
        castAction.setAction(action);
        castAction.setIp(AppConfig.getInstance().getClientIp());
        castAction.setName(AppConfig.getInstance().getDeviceName());
        castAction.setUid(AppConfig.getInstance().getUid());
        SocketClient socketClient = SocketClient.getInstance();
        socketClient.sendAsync(new Gson().toJson(castAction));
    }

    /**
     * Shows the controller dialog when a castRequest response arrives that also carries action and
     * controllerName. controllerName has to be present but is not read. The dialog is built on the
     * UI thread, and the click listener passed in is handed to it unchanged.
     */
    public static void receiveController(final Activity activity, String json,
                                         final View.OnClickListener onClickListener) {
        if (hasAllKeys(json, "type", "cmd", "action", "controllerName")) {
            Gson gson = new Gson();
            Controller controller = gson.fromJson(json, Controller.class);
            if (controller.getType().equals("castRequest") && controller.getCmd().equals("response")) {
                Logger.d("receiveController: " + json);
                activity.runOnUiThread(() -> DialogHelper.showControllerDialog(activity, onClickListener));
            }
        }
    }

    /**
     * Accepts host information only when type, protocolVersion and androidSdkLevel are all
     * present, so a message with just a name change does not replace the stored HostInfo.
     */
    public static void receiveHostInfo(String json, ReceivedListener receivedListener) {
        if (hasAllKeys(json, "type", "protocolVersion", "androidSdkLevel")) {
            Logger.d("receiveHostInfo: " + json);
            Gson gson = new Gson();
            HostInfo hostInfo = gson.fromJson(json, HostInfo.class);
            // The HostInfo is stored before onReceived runs, so the listener can already read it
            // from ConnectionManager.
            ConnectionManager.getInstance().setHostInfo(hostInfo);
            receivedListener.onReceived();
        }
    }

    /**
     * Asks the host controller to disconnect one client, named by the ip, name and uid given here
     * rather than this device's own values. A JSONException while building the message is logged
     * and nothing is sent.
     */
    public static void sendHostDisconnect(String ip, String name, String uid) {
        try {
            JSONObject object = new JSONObject();
            object.put("type", "hostController");
            object.put("cmd", "connection");
            object.put("action", "disconnect");
            object.put("ip", ip);
            object.put("name", name);
            object.put("uid", uid);
            SocketClient socketClient = SocketClient.getInstance();
            socketClient.sendJson(object);
        } catch (JSONException e) {
            Logger.e("sendDisconnect error: %s", e.getMessage());
        }
    }

    /**
     * Asks the host controller to disconnect all clients at once. Unlike sendHostDisconnect, the
     * message carries no client identity.
     */
    public static void sendDisconnectAll() {
        try {
            JSONObject object = new JSONObject();
            object.put("type", "hostController");
            object.put("cmd", "connection");
            object.put("action", "disconnectAll");
            SocketClient socketClient = SocketClient.getInstance();
            socketClient.sendJson(object);
        } catch (JSONException e) {
            Logger.e("sendDisconnectAll: %s", e.getMessage());
        }
    }

    /**
     * Tells the host this device's current name from AppConfig, sent as type "client" and cmd
     * "update".
     */
    public static void sendClientName() {
        try {
            JSONObject object = new JSONObject();
            object.put("type", "client");
            object.put("cmd", "update");
            object.put("name", AppConfig.getInstance().getDeviceName());
            SocketClient socketClient = SocketClient.getInstance();
            socketClient.sendJson(object);
        } catch (JSONException e) {
            Logger.e("sendName error: %s", e.getMessage());
        }
    }

    /**
     * Sends a "connection"/"stop" message. receiveDisconnect sends this as its first step when the
     * host disconnects this device.
     */
    public static void sendDisconnect() {
        try {
            JSONObject object = new JSONObject();
            object.put("type", "connection");
            object.put("cmd", "stop");
            SocketClient socketClient = SocketClient.getInstance();
            socketClient.sendJson(object);
        } catch (JSONException e) {
            Logger.e("sendDisconnect error: %s", e.getMessage());
        }
    }

    /**
     * Sends a message whose only field is type "bye", with no cmd or identity fields.
     */
    public static void sendBye() {
        try {
            JSONObject object = new JSONObject();
            object.put("type", "bye");
            SocketClient socketClient = SocketClient.getInstance();
            socketClient.sendJson(object);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads new cast settings from a "cast"/"parameter" message and passes them on as a
     * "change_cast_parameter" event. All six keys must be present, but the values are read with
     * the opt getters, so they are not checked.
     */
    public static void receiveCastParameter(String json) {
        if (hasAllKeys(json, "type", "cmd", "resolution", "fps", "minimumBitrate", "maximumBitrate")) {
            try {
                JSONObject jsonObject = new JSONObject(json);
                if (jsonObject.optString("type").equals("cast") &&
                        jsonObject.optString("cmd").equals("parameter")) {
                    Logger.d("receiveCastResolution: " + json);
                    EventMessage option = new EventMessage("change_cast_parameter");
                    // "resolution" becomes the event's ratio as a double. With org.json's opt
                    // getters, a non-numeric value yields NaN for optDouble and 0 for optInt
                    // instead of throwing.
                    option.setRatio(jsonObject.optDouble("resolution"));
                    option.setParameters(
                            jsonObject.optInt("fps"),
                            jsonObject.optInt("minimumBitrate"),
                            jsonObject.optInt("maximumBitrate"));
                    EventBus.getDefault().post(option);
                }
            } catch (JSONException e) {
                Logger.e("receiveCastResolution error: %s", e.getMessage());
            }
        }
    }

    /**
     * Handles the host's reply to sendScreenshot. type and callbackId are required, but neither
     * value is checked, so any reply carrying both keys is treated as a screenshot result.
     */
    static void receiveScreenshot(String json) {
        if (hasAllKeys(json, "type", "callbackId")) {
            Logger.d("receiveScreenshot json = " + json);
            try {
                JSONObject jsonObject = new JSONObject(json);
                // A reply with "url" is taken as success even if it also has "errCode". The
                // session state is set to DOWNLOADING before the download starts. On the error
                // path the state goes back to NONE, a toast is shown and "screenshot_failed" is
                // posted. A reply with neither key changes nothing.
                if (hasAllKeys(json, "url")) {
                    AppConfig.getInstance().setState(AppConfig.SessionState.DOWNLOADING);
                    ShareUtils.downloadScreenshot(jsonObject.optString("url"));
                } else if (hasAllKeys(json, "errCode")) {
                    MyApplication.showToast(MyApplication.getContext().getString(R.string.screenshot_failed));
                    AppConfig.getInstance().setState(AppConfig.SessionState.NONE);
                    EventMessage option = new EventMessage("screenshot_failed");
                    EventBus.getDefault().post(option);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The callback id sent is the caller's value plus 1000; for example 5 goes out as 1005.
     */
    public static void sendScreenshot(int screenshotCallBackId) {
        try {
            JSONObject json = new JSONObject();
            json.put("type", "screenshot");
            json.put("callbackId", screenshotCallBackId + 1000);
            Logger.d("screenshot json = " + json);
            SocketClient socketClient = SocketClient.getInstance();
            socketClient.sendJson(json);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies only ifpName onto the HostInfo already held by ConnectionManager rather than
     * replacing that object, then posts "host_name_change". It relies on receiveHostInfo having
     * stored a HostInfo first.
     */
    public static void receiveHostNameChange(String json) {
        if (hasAllKeys(json, "type", "ifpName")) {
            Gson gson = new Gson();
            HostInfo hostInfo = gson.fromJson(json, HostInfo.class);
            ConnectionManager.getInstance().getHostInfo().setIfpName(hostInfo.getIfpName());
            EventMessage option = new EventMessage("host_name_change");
            EventBus.getDefault().post(option);
        }
    }

    /**
     * Records an incoming transfer request and raises a HOST_REQUEST notification naming the
     * requester. Only type "hostController" and action "request" are checked; cmd must be present
     * but its value is not checked. The stored TransferAction stays in AppConfig until
     * applyHostAction clears it on deny, cancel or abandon.
     */
    static void receiveHostRequest(String json) {
        if (hasAllKeys(json, "type", "cmd", "action", "ip", "name")) {
            Gson gson = new Gson();
            TransferAction transferAction = gson.fromJson(json, TransferAction.class);
            if (transferAction.getType().equals("hostController") && transferAction.getAction().equals("request")) {
                Logger.d("receiveHostRequest: " + json);
                AppConfig.getInstance().setTransferAction(transferAction);
                Context context = MyApplication.getContext();
                String title = context.getString(R.string.data_transfer);
                String content = context.getString(R.string.host_request_coming, transferAction.getName());
                NotificationHelper.NotificationType type = NotificationHelper.NotificationType.HOST_REQUEST;
                NotificationHelper.getInstance(context).show(title, content, type);
            }
        }
    }

    /**
     * Reports the result of this device's host request to the given listener. The message must
     * have type "hostController" and cmd "transfer". The action then selects approve, deny,
     * abandon, cancel or forbid, and an unknown action does nothing. Only JSONException is caught;
     * it is logged.
     */
    public static void receiveHostAction(String json, HostActionListener hostActionListener) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            if (jsonObject.optString("type").equals("hostController") &&
                    jsonObject.optString("cmd").equals("transfer")) {
                Gson gson = new Gson();
                ClientList clientList = gson.fromJson(json, ClientList.class);
                Logger.d("receiveHostAction: " + json);
                String action = clientList.getAction();
                int type;

                // Numbers used here: approve 0, deny 1, abandon 2, cancel 3, forbid 4.
                // applyHostAction uses a different numbering for the same words, so the two
                // switches cannot be shared as they stand.
                switch (action) {
                    case "cancel":
                        type = 3;
                        break;
                    case "forbid":
                        type = 4;
                        break;
                    case "abandon":
                        type = 2;
                        break;
                    case "approve":
                        type = 0;
                        break;
                    case "deny":
                        type = 1;
                        break;
                    default:
                        type = -1;
                        break;
                }
                // On approval the host's settings are stored in ConnectionManager before onApprove runs,
                // so the listener already sees them.
                if (type == 0) {
                    MyApplication.showToast(MyApplication.getContext().getString(R.string.host_ready));
                    AppConfig.getInstance().setIsHost(true);
                    ConnectionManager.getInstance().setClientList(clientList);
                    ConnectionManager.getInstance().setAms(clientList.isAms());
                    ConnectionManager.getInstance().setDisplayMode(clientList.getMode());
                    ConnectionManager.getInstance().setMirrorConfirm(clientList.isMirrorConfirm());
                    ConnectionManager.getInstance().setConnectionWindow(clientList.isConnectionWindow());
                    ConnectionManager.getInstance().setAudioVolume(clientList.getAudioVolume());
                    ConnectionManager.getInstance().setAudioAssistant(clientList.isAudioAssistant());
                    ConnectionManager.getInstance().setMirrorConfirmEnable(clientList.isMirrorConfirmEnable());
                    ConnectionManager.getInstance().setConnectionWindowEnable(clientList.isConnectionWindowEnable());
                    ConnectionManager.getInstance().setSplitMode(clientList.getSplitMode());
                    ConnectionManager.getInstance().setSynchronizationEnable(clientList.isSynchronizationEnable());
                    ConnectionManager.getInstance().setForeground(clientList.isForeground());
                    ConnectionManager.getInstance().setSupportAllApps(clientList.isSupportAllApps());
                    ConnectionManager.getInstance().setSplitCount(clientList.getSplitCount());
                    ConnectionManager.getInstance().setLayoutMode(clientList.getSupportMode());
                    ConnectionManager.getInstance().setSupportRecentTask(clientList.isSupportRecentTask());
                    ConnectionManager.getInstance().setRestrictedUser(clientList.isRestrictedUser());
                    ConnectionManager.getInstance().setDisplay(clientList.getDisplay());
                    hostActionListener.onApprove();
                } else if (type == 1) {
                    hostActionListener.onDeny();
                } else if (type == 2) {
                    // Abandon marks this device as no longer host in AppConfig before onAbandon
                    // runs. Deny and cancel leave the host flag as it was.
                    MyApplication.showToast(MyApplication.getContext().getString(R.string.host_not_ready));
                    AppConfig.getInstance().setIsHost(false);
                    hostActionListener.onAbandon();
                } else if (type == 3) {
                    hostActionListener.onCancel();
                } else if (type == 4) {
                    hostActionListener.onForbid(clientList.getForbidType());
                }
            }
        } catch (JSONException e) {
            Logger.e("receiveHostAction error: %s", e.getMessage());
        }
    }

    /**
     * Applies a host transfer decision without a listener, changing application-level state
     * instead. It sets the MyApplication host state and the AppConfig host flag, and on approval
     * stores the host settings. Toasts appear only while notifications are enabled. A "forbid"
     * action falls to -1 here and is ignored.
     */
    static void applyHostAction(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            if (jsonObject.optString("type").equals("hostController") &&
                    jsonObject.optString("cmd").equals("transfer")) {
                Gson gson = new Gson();
                ClientList clientList = gson.fromJson(json, ClientList.class);
                Logger.d("receiveHostAction: " + json);
                String action = clientList.getAction();
                int type;

                // Numbers used here: approve 0, abandon 1, deny 2, cancel 3, which differ from
                // receiveHostAction's mapping.
                switch (action) {
                    case "cancel":
                        type = 3;
                        break;
                    case "abandon":
                        type = 1;
                        break;
                    case "approve":
                        type = 0;
                        break;
                    case "deny":
                        type = 2;
                        break;
                    default:
                        type = -1;
                        break;
                }
                // This stores a smaller set of settings than receiveHostAction. Split mode,
                // synchronize enable, foreground, all apps, split count, layout mode, recent
                // task, restricted user and display keep their previous values.
                if (type == 0) {
                    MyApplication.getInstance().setHostState(MyApplication.HostState.ENABLE_HOST);
                    AppConfig.getInstance().setIsHost(true);
                    ConnectionManager.getInstance().setClientList(clientList);
                    ConnectionManager.getInstance().setAms(clientList.isAms());
                    ConnectionManager.getInstance().setDisplayMode(clientList.getMode());
                    ConnectionManager.getInstance().setMirrorConfirm(clientList.isMirrorConfirm());
                    ConnectionManager.getInstance().setAudioVolume(clientList.getAudioVolume());
                    ConnectionManager.getInstance().setAudioAssistant(clientList.isAudioAssistant());
                    ConnectionManager.getInstance().setMirrorConfirmEnable(clientList.isMirrorConfirmEnable());
                    ConnectionManager.getInstance().setConnectionWindow(clientList.isConnectionWindow());
                    ConnectionManager.getInstance().setConnectionWindowEnable(clientList.isConnectionWindowEnable());
                    // The ready toast is shown only after all settings are stored, and only when
                    // MyApplication reports notifications as enabled.
                    if (MyApplication.getInstance().isNotificationEnabled()) {
                        MyApplication.showToast(MyApplication.getContext().getString(R.string.host_ready));
                    }
                } else if (type == 1) {
                    MyApplication.getInstance().setHostState(MyApplication.HostState.DISABLE_HOST);
                    AppConfig.getInstance().setIsHost(false);
                    AppConfig.getInstance().setTransferAction(null);
                    if (MyApplication.getInstance().isNotificationEnabled()) {
                        MyApplication.showToast(MyApplication.getContext().getString(R.string.host_not_ready));
                    }
                } else if (type == 2 || type == 3) {
                    AppConfig.getInstance().setTransferAction(null);
                    NotificationHelper.getInstance(MyApplication.getContext()).cancelNotification(NotificationHelper.NotificationType.HOST_REQUEST);
                }
            }
        } catch (JSONException e) {
            Logger.e("receiveHostAction error: %s", e.getMessage());
        }
    }

    /**
     * Implemented by the caller of receiveHostAction. By the time onApprove or onAbandon runs, the
     * AppConfig host flag has already been changed.
     */
    public interface HostActionListener {
        void onCancel();

        void onApprove();

        void onDeny();

        void onForbid(String forbidType);

        void onAbandon();

    }

    /**
     * Shows an approve/deny dialog for a client's transfer request, but only while this device is
     * the host and the message is a hostController request carrying ip and name. Answering sends
     * the reply through sendTransferAction using this device's own identity. approvedListener may
     * be null.
     */
    public static void showTransferRequest(final Activity activity, String json, RequestApprovedListener approvedListener) {
        if (AppConfig.getInstance().isHost() &&
                hasAllKeys(json, "type", "cmd", "action", "ip", "name")) {
            Gson gson = new Gson();
            final TransferAction transferAction = gson.fromJson(json, TransferAction.class);
            if (transferAction.getType().equals("hostController") && transferAction.getAction().equals("request")) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DialogHelper.showApproveDialog(activity, transferAction.getName(), view -> {
                            // The dialog is dismissed first for any click, including a view id
                            // that is neither OK nor cancel; such a click sends no reply.
                            DialogHelper.dismissDialog();
                            int id = view.getId();
                            if (id == R.id.action_ok) {
                                Logger.d("approve");
                                sendTransferAction("approve");
                                if (approvedListener != null) {
                                    approvedListener.onApproved();
                                }
                            } else if (id == R.id.action_cancel) {
                                Logger.d("deny");
                                sendTransferAction("deny");
                            }
                        });
                    }
                });
            }
        }
    }

    public interface RequestApprovedListener {
        void onApproved();
    }

    /**
     * Sends a hostController/transfer action identified by this device's ip, name and uid from
     * AppConfig.
     */
    public static void sendTransferAction(String action) {
        TransferAction transferAction = new TransferAction();
        transferAction.setType("hostController");
        transferAction.setCmd("transfer");
        transferAction.setAction(action);
        transferAction.setIp(AppConfig.getInstance().getClientIp());
        transferAction.setName(AppConfig.getInstance().getDeviceName());
        transferAction.setUid(AppConfig.getInstance().getUid());
        SocketClient socketClient = SocketClient.getInstance();
        socketClient.sendAsync(new Gson().toJson(transferAction));
    }

    /**
     * Same message as sendTransferAction, but addressed by the ip, name and uid of the chosen
     * client instead of this device's own.
     */
    public static void sendTransferActionWithIds(String action, String chooseDeviceName,
                                                 String clientDeviceIp, String clientDeviceUuid) {
        TransferAction transferAction = new TransferAction();
        transferAction.setType("hostController");
        transferAction.setCmd("transfer");
        transferAction.setAction(action);
        transferAction.setIp(clientDeviceIp);
        transferAction.setName(chooseDeviceName);
        transferAction.setUid(clientDeviceUuid);
        SocketClient socketClient = SocketClient.getInstance();
        socketClient.sendAsync(new Gson().toJson(transferAction));
    }

    /**
     * Sends the entered password as type "connectPassword" with cmd "request". The host's verdict
     * comes back through receiveConnectPasswordResult.
     */
    public static void sendConnectPassword(String password) {
        ConnectPassword connectPassword = new ConnectPassword();
        connectPassword.setType("connectPassword");
        connectPassword.setCmd("request");
        connectPassword.setPassword(password);
        SocketClient socketClient = SocketClient.getInstance();
        socketClient.sendAsync(new Gson().toJson(connectPassword));
    }

    /**
     * Replaces the client list in ConnectionManager from a hostController/clientRefresh message
     * and then notifies the listener, which may be null. receiveDevicePermission and
     * receiveClientConnection match the same type and cmd. Only the required key, "list" here,
     * tells them apart, so a message carrying several of those keys is handled by each matching
     * method.
     */
    public static void receiveClientPermissionList(String json, ClientsRefreshListener clientRefreshListener) {
        if (hasAllKeys(json, "type", "cmd", "list")) {
            Gson gson = new Gson();
            ClientRefreshArray clientRefreshArray = gson.fromJson(json, ClientRefreshArray.class);
            if (clientRefreshArray.getType().equals("hostController") && clientRefreshArray.getCmd().equals("clientRefresh")) {
                Logger.d("refreshClientPermission: " + json);
                ConnectionManager.getInstance().refreshClients(clientRefreshArray);
                if (clientRefreshListener != null) {
                    clientRefreshListener.onRefresh();
                }
            }
        }
    }

    public interface ClientsRefreshListener {
        void onRefresh();
    }

    /**
     * Sends one client's permissions to the host as a clientRefresh/refreshClient message.
     * allowedOrNot becomes status, writeAllow becomes annotation, touchAllow becomes touch and
     * cameraAllow becomes visible. The client is identified by name, ip and uid.
     */
    public static void sendClientPermission(String toWho, String ip, int allowedOrNot, boolean writeAllow, boolean touchAllow,
                                            boolean cameraAllow, Integer display, String uid) {
        ClientPermission clientPermission = new ClientPermission();
        clientPermission.setType("hostController");
        clientPermission.setCmd("clientRefresh");
        clientPermission.setAction("refreshClient");
        clientPermission.setName(toWho);
        clientPermission.setIp(ip);
        clientPermission.setStatus(allowedOrNot);
        clientPermission.setAnnotation(writeAllow);
        clientPermission.setTouch(touchAllow);
        clientPermission.setVisible(cameraAllow);
        // A null display leaves that field unset in the message.
        if (display != null) {
            clientPermission.setDisplay(display);
        }
        clientPermission.setUid(uid);
        SocketClient socketClient = SocketClient.getInstance();
        socketClient.sendAsync(new Gson().toJson(clientPermission));
    }

    /**
     * Applies this device's own permissions from a clientRefresh message that carries
     * "annotation". annotation, touch and visible become the drawing, touch and camera flags in
     * AppConfig, and then the listener is notified if it is not null.
     */
    public static void receiveDevicePermission(String json, PermissionRefreshListener clientRefreshListener) {
        if (hasAllKeys(json, "type", "cmd", "annotation")) {
            Gson gson = new Gson();
            ClientPermission clientPermission = gson.fromJson(json, ClientPermission.class);
            if (clientPermission.getType().equals("hostController") && clientPermission.getCmd().equals("clientRefresh")) {
                Logger.d("refreshDevicePermission: " + json);
                boolean canDrawing = clientPermission.getAnnotation();
                boolean canTouch = clientPermission.getTouch();
                boolean canCamera = clientPermission.getVisible();
                AppConfig.getInstance().setPermissions(canDrawing, canTouch, canCamera);
                if (clientRefreshListener != null) {
                    clientRefreshListener.onRefresh();
                }
            }
        }
    }

    public interface PermissionRefreshListener {
        void onRefresh();
    }

    /**
     * Returns the shared list itself, not a copy, so its contents change whenever
     * receiveAllAppsResponse runs.
     */
    public static ArrayList<ShareUtils.ShareInfo> getAppList() {
        return appList;
    }

    /**
     * Introduces this device to the host with protocol version 1, app version, model, name, OS,
     * device type, manufacturer and uid. It also sends two platform ids, one for "android" and one
     * for "windows", and whether the connection came from a QR code.
     */
    public static void sendClientInfo() {
        ClientInfo clientInfo = new ClientInfo();
        clientInfo.setType("clientInfo");
        clientInfo.setProtocolVersion(1);
        clientInfo.setAppVersion(AppConfig.getInstance().getAppVersion());
        clientInfo.setBuildModel(AppConfig.getInstance().getModel());
        clientInfo.setName(AppConfig.getInstance().getDeviceName());
        clientInfo.setOS(AppConfig.getInstance().getOsVersion());
        clientInfo.setDeviceType(AppConfig.getInstance().getDeviceType());
        clientInfo.setMatchCode(AppConfig.getInstance().getPlatformId("android"));
        clientInfo.setMatchCodeWindows(AppConfig.getInstance().getPlatformId("windows"));
        clientInfo.setManufacturer(AppConfig.getInstance().getManufacturer());
        clientInfo.setUid(AppConfig.getInstance().getUid());
        clientInfo.setIsFromQrcode(SocketClient.getInstance().fromQr);
        SocketClient socketClient = SocketClient.getInstance();
        socketClient.sendAsync(new Gson().toJson(clientInfo));
    }

    /**
     * One of three hostRefresh variants. This one carries no mode and no ip or name, so it is not
     * addressed to a particular client.
     */
    public static void sendHostRefreshFull() {
        HostRefresh hostRefresh = new HostRefresh();
        hostRefresh.setType("hostController");
        hostRefresh.setCmd("hostRefresh");
        // Sends the mirror-confirm and connection-window switches together with this device's uid.
        hostRefresh.setMirrorConfirm(ConnectionManager.getInstance().isMirrorConfirm());
        hostRefresh.setConnectionWindow(ConnectionManager.getInstance().isConnectionWindow());
        hostRefresh.setUid(AppConfig.getInstance().getUid());
        SocketClient socketClient = SocketClient.getInstance();
        socketClient.sendAsync(new Gson().toJson(hostRefresh));
    }

    public static void sendHostRefreshInfo(String ip, String name, String uid) {
        HostRefresh hostRefresh = new HostRefresh();
        hostRefresh.setType("hostController");
        hostRefresh.setCmd("hostRefresh");
        // Sends the host mode, addressed to the given client, with the two switches as they are.
        hostRefresh.setMode(ConnectionManager.getInstance().getDisplayMode());
        hostRefresh.setMirrorConfirm(ConnectionManager.getInstance().isMirrorConfirm());
        hostRefresh.setConnectionWindow(ConnectionManager.getInstance().isConnectionWindow());
        hostRefresh.setIp(ip);
        hostRefresh.setName(name);
        hostRefresh.setUid(uid);
        SocketClient socketClient = SocketClient.getInstance();
        socketClient.sendAsync(new Gson().toJson(hostRefresh));
    }

    public static void sendHostRefreshPermissions() {
        HostRefresh hostRefresh = new HostRefresh();
        hostRefresh.setType("hostController");
        hostRefresh.setCmd("hostRefresh");
        hostRefresh.setMirrorConfirm(ConnectionManager.getInstance().isMirrorConfirm());
        hostRefresh.setConnectionWindow(ConnectionManager.getInstance().isConnectionWindow());
        // Sends both switches plus the display mode, asking the host to come to the foreground.
        hostRefresh.setMode(ConnectionManager.getInstance().getDisplayMode());
        hostRefresh.setIsForeground(true);
        SocketClient socketClient = SocketClient.getInstance();
        socketClient.sendAsync(new Gson().toJson(hostRefresh));
    }

    /**
     * Updates one client's connection entry in ConnectionManager from a clientRefresh message that
     * carries "connection", then notifies the listener if it is not null.
     */
    public static void receiveClientConnection(String json, ConnectionRefreshListener clientRefreshListener) {
        if (hasAllKeys(json, "type", "cmd", "connection")) {
            Gson gson = new Gson();
            ClientConnection clientConnection = gson.fromJson(json, ClientConnection.class);
            if (clientConnection.getType().equals("hostController") && clientConnection.getCmd().equals("clientRefresh")) {
                Logger.d("refreshClientConnection: " + json);
                ConnectionManager.getInstance().updateClientList(clientConnection);
                if (clientRefreshListener != null) {
                    clientRefreshListener.onRefresh();
                }
            }
        }
    }

    public interface ConnectionRefreshListener {
        void onRefresh();
    }

    public static void receiveHostWebrtcClose(String json, ReceivedListener receivedListener) {
        try {
            Gson gson = new Gson();
            // Any well-formed JSON parses here. The listener runs only when isWebrtcClose() is true, and
            // malformed text is dropped silently.
            HostWebrtcClose hostWebrtcClose = gson.fromJson(json, HostWebrtcClose.class);
            if (hostWebrtcClose.isWebrtcClose()) {
                receivedListener.onReceived();
            }
        } catch (JsonSyntaxException e) {
            // not a WebRTC close message
        }
    }

    /**
     * Shared by receiveHostInfo and receiveHostWebrtcClose. Neither checks it for null before
     * calling it.
     */
    public interface ReceivedListener {
        void onReceived();
    }

    /**
     * Passes the numeric forbid reason from a "connection"/"forbid" message to the listener.
     * optInt gives 0 for a non-numeric action. receiveConnectionForbid matches the same message
     * but also resets the connection and shows a dialog.
     */
    public static void receiveReconnectForbid(String json, ReconnectForbidListener reconnectForbidListener) {
        if (hasAllKeys(json, "type", "cmd", "action")) {
            try {
                JSONObject jsonObject = new JSONObject(json);
                if (jsonObject.optString("type").equals("connection") &&
                        jsonObject.optString("cmd").equals("forbid")) {
                    Logger.d("receiveReconnectForbid: " + json);
                    reconnectForbidListener.onForbid(jsonObject.optInt("action"));
                }
            } catch (JSONException e) {
                Logger.e("receiveReconnectForbid error: %s", e.getMessage());
            }
        }
    }

    public interface ReconnectForbidListener {
        void onForbid(int action);
    }

    public static void receiveCastRequestDialog(final Activity activity, String json) {
        // Applies only to a device that is the host. ip is required even though the dialog uses
        // only name, category and url.
        if (AppConfig.getInstance().isHost() &&
                hasAllKeys(json, "type", "cmd", "url", "ip", "name", "category")) {
            Gson gson = new Gson();
            final CastRequest castRequest = gson.fromJson(json, CastRequest.class);
            if (castRequest.getType().equals("castRequest") && castRequest.getCmd().equals("request")) {
                // The permission dialog is built on the UI thread. castRequest is final so the
                // Runnable can read it later.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String name = castRequest.getName();
                        String thumbUrl = castRequest.getUrl();
                        String category = castRequest.getCategory();
                        DialogHelper.showCastPermissionDialog(activity, name, category, thumbUrl);
                    }
                });
            }
        }
    }

    /**
     * Stores an incoming cast request in AppConfig and raises a CAST_REQUEST notification naming
     * the sender and category. Unlike receiveCastRequestDialog, this does not require this device
     * to be the host. The stored request and the notification are cleared by
     * receiveCastActionClose.
     */
    public static void receiveCastRequest(String json) {
        if (hasAllKeys(json, "type", "cmd", "url", "ip", "name", "category")) {
            Gson gson = new Gson();
            CastRequest castRequest = gson.fromJson(json, CastRequest.class);
            if (castRequest.getType().equals("castRequest") && castRequest.getCmd().equals("request")) {
                Logger.d("receiveCastRequest: " + json);
                AppConfig.getInstance().setCastRequest(castRequest);
                Context context = MyApplication.getContext();
                String title = context.getString(R.string.cast_request);
                String content = context.getString(R.string.cast_request_coming, castRequest.getName(),
                        castRequest.getCategory());
                NotificationHelper.NotificationType type = NotificationHelper.NotificationType.CAST_REQUEST;
                NotificationHelper.getInstance(context).show(title, content, type);
            }
        }
    }

    /**
     * When a castRequest response says "cancel" or "close", drops the stored cast request and
     * withdraws its notification. Other actions, such as "approve", leave both in place.
     */
    static void receiveCastActionClose(String json) {
        if (hasAllKeys(json, "type", "cmd", "action")) {
            Gson gson = new Gson();
            final CastAction castAction = gson.fromJson(json, CastAction.class);
            if (castAction.getType().equals("castRequest") && castAction.getCmd().equals("response")) {
                Logger.d("receiveCastAction: " + json);
                String action = castAction.getAction();
                if (action.equals("cancel") || action.equals("close")) {
                    AppConfig.getInstance().setCastRequest(null);
                    NotificationHelper.getInstance(MyApplication.getContext()).cancelNotification(NotificationHelper.NotificationType.CAST_REQUEST);
                }
            }
        }
    }

    /**
     * Handles a refused connection. The socket is reset for any "connection"/"forbid" message. The
     * action then picks a dialog: 0 for connection full, 1 for denied, 2 for do not disturb. Any
     * other value gets no dialog.
     */
    public static void receiveConnectionForbid(final Activity activity, String json) {
        if (hasAllKeys(json, "type", "cmd", "action")) {
            try {
                JSONObject jsonObject = new JSONObject(json);
                if (jsonObject.optString("type").equals("connection") &&
                        jsonObject.optString("cmd").equals("forbid")) {
                    Logger.d("connection failed: " + json);
                    SocketClient socketClient = SocketClient.getInstance();
                    // The reset is requested before any dialog is scheduled, so it happens even
                    // when the action matches no dialog.
                    socketClient.resetConnectionAsync();
                    int action = jsonObject.optInt("action");
                    if (action == 0) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                DialogHelper.showConnectionFullDialog(activity);
                            }
                        });
                    } else if (action == 1) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                DialogHelper.showConnectionDeniedDialog(activity);
                            }
                        });
                    } else if (action == 2) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                DialogHelper.showDoNotDisturbDialog(activity);
                            }
                        });
                    }
                }
            } catch (JSONException e) {
                Logger.e("receiveConnectDoNotDisturb error: %s", e.getMessage());
            }
        }
    }

    /**
     * Asks the host to clear annotations, sent as type "hostController" with cmd
     * "clearAnnotation". sendAnnotationAction instead uses type "clearAnnotation" with an action.
     */
    public static void sendClearAnnotationRefresh() {
        HostRefresh hostRefresh = new HostRefresh();
        hostRefresh.setType("hostController");
        hostRefresh.setCmd("clearAnnotation");
        SocketClient socketClient = SocketClient.getInstance();
        socketClient.sendAsync(new Gson().toJson(hostRefresh));
    }

    /**
     * Reports whether an annotation exists. The message needs type and exist keys, but the type
     * value is not checked, so any message with both keys reaches the listener. optBoolean gives
     * false for a value it cannot read as a boolean, and it also accepts the strings "true" and
     * "false".
     */
    public static void receiveAnnotation(String json, AnnotationExistListener existListener) {
        if (hasAllKeys(json, "type", "exist")) {
            try {
                JSONObject jsonObject = new JSONObject(json);
                boolean isExist = jsonObject.optBoolean("exist", false);
                existListener.onResult(isExist);
            } catch (JSONException e) {
                Logger.e("receiveAnnotation error: %s", e.getMessage());
            }
        }
    }

    public interface AnnotationExistListener {
        void onResult(boolean isExist);
    }

    /**
     * Turns an "audio"/"mute" message into an "enable_host_audio_track" event: action "enable"
     * sets enabled true and "disable" sets it false.
     */
    public static void receiveAudioControl(String json) {
        if (hasAllKeys(json, "type", "cmd", "action")) {
            Gson gson = new Gson();
            AudioControl audioControl = gson.fromJson(json, AudioControl.class);
            if (audioControl.getType().equals("audio") && audioControl.getCmd().equals("mute")) {
                Logger.d("receiveAudioControl: " + json);
                EventMessage option = new EventMessage("enable_host_audio_track");
                // An action other than enable or disable leaves setEnabled uncalled, but the
                // option is still passed on.
                switch (audioControl.getAction()) {
                    case "enable":
                        option.setEnabled(true);
                        break;
                    case "disable":
                        option.setEnabled(false);
                        break;
                }
                EventBus.getDefault().post(option);
            }
        }
    }

    /**
     * Sends the chosen stroke color as an index, not a color value, in an "annotationConfigure"
     * message.
     */
    public static void sendStrokeColor(int index) {
        try {
            JSONObject json = new JSONObject();
            json.put("type", "annotationConfigure");
            json.put("strokeColor", index);
            SocketClient socketClient = SocketClient.getInstance();
            socketClient.sendJson(json);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a zoom step, putting the same direction into both action fields along with the ratio.
     */
    public static void sendZoom(String direction, float ratio) {
        ZoomRequest zoomRequest = new ZoomRequest();
        zoomRequest.setType("zoom");
        zoomRequest.setActionFirst(direction);
        zoomRequest.setActionSecond(direction);
        zoomRequest.setRatio(ratio);
        SocketClient socketClient = SocketClient.getInstance();
        socketClient.sendAsync(new Gson().toJson(zoomRequest));
    }

    /**
     * Sends a touch gesture. direction becomes the action, gesture becomes the mode, and the
     * offsets are sent as x and y.
     */
    public static void sendTouch(String direction, String gesture, int offsetX, int offsetY) {
        TouchRequest touchRequest = new TouchRequest();
        touchRequest.setType("touch");
        touchRequest.setAction(direction);
        touchRequest.setMode(gesture);
        touchRequest.setX(offsetX);
        touchRequest.setY(offsetY);
        SocketClient socketClient = SocketClient.getInstance();
        socketClient.sendAsync(new Gson().toJson(touchRequest));
    }

    /**
     * Passes host touch coordinates and action to the listener. Any message with type, x, y and
     * action keys qualifies, whatever its type value.
     */
    public static void receiveHostTouch(String json, TouchListener touchListener) {
        if (hasAllKeys(json, "type", "x", "y", "action")) {
            Gson gson = new Gson();
            HostTouchRequest hostTouchRequest = gson.fromJson(json, HostTouchRequest.class);
            touchListener.onTouch(hostTouchRequest.getX(), hostTouchRequest.getY(), hostTouchRequest.getAction());
        }
    }

    public interface TouchListener {
        void onTouch(int x, int y, String action);
    }

    public static void receiveHostRefresh(String json) {
        // Only mode, mirrorConfirm, connectionWindow and ams are required. splitMode, isForeground
        // and splitCount are copied whether they are present or not.
        if (hasAllKeys(json, "type", "cmd", "mode", "mirrorConfirm", "connectionWindow", "ams")) {
            Gson gson = new Gson();
            HostRefresh hostRefresh = gson.fromJson(json, HostRefresh.class);
            if (hostRefresh.getType().equals("hostController") && hostRefresh.getCmd().equals("hostRefresh")) {
                Logger.d("receiveHostRefresh: " + json);
                ConnectionManager.getInstance().setDisplayMode(hostRefresh.getMode());
                ConnectionManager.getInstance().setMirrorConfirm(hostRefresh.getMirrorConfirm());
                ConnectionManager.getInstance().setConnectionWindow(hostRefresh.getConnectionWindow());
                ConnectionManager.getInstance().setAms(hostRefresh.getAms());
                ConnectionManager.getInstance().setSplitMode(hostRefresh.getSplitMode());
                ConnectionManager.getInstance().setForeground(hostRefresh.getIsForeground());
                ConnectionManager.getInstance().setSplitCount(hostRefresh.getSplitCount());
                // The "host_refresh" event is posted only after every field is stored, so
                // subscribers read the new values.
                EventBus.getDefault().post(new EventMessage("host_refresh"));
            }
        }
    }

    /**
     * Sends an annotation action under type "clearAnnotation". Any exception while building or
     * sending is caught and only printed.
     */
    public static void sendAnnotationAction(String action) {
        try {
            JSONObject json = new JSONObject();
            json.put("type", "clearAnnotation");
            json.put("action", action);
            SocketClient socketClient = SocketClient.getInstance();
            socketClient.sendJson(json);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles being disconnected by the host. The message must be hostController/connection with
     * action "disconnect".
     */
    public static void receiveDisconnect(String json) {
        if (hasAllKeys(json, "type", "cmd", "action")) {
            try {
                JSONObject jsonObject = new JSONObject(json);
                if (jsonObject.optString("type").equals("hostController") &&
                        jsonObject.optString("cmd").equals("connection") &&
                        jsonObject.optString("action").equals("disconnect")) {
                    Logger.d("receiveDisconnect: " + json);
                    // Steps run in this order: reply with a stop message, post
                    // "exception_while_casting", mark the disconnect as host-initiated, clear the
                    // AppConfig session, then close the connection. The host-initiated flag is
                    // therefore already true when onConnectionClosed runs.
                    sendDisconnect();
                    EventBus.getDefault().post(new EventMessage("exception_while_casting"));
                    ConnectionManager.getInstance().setDisconnectedByHost(true);
                    AppConfig.getInstance().clearSession();
                    MyApplication.getInstance().onConnectionClosed();
                }
            } catch (JSONException e) {
                Logger.e("receiveDisconnect error: %s", e.getMessage());
            }
        }
    }

    /**
     * Stores the display number sent to this client. Only type "client" is checked. getInt throws
     * JSONException for a non-integer display; that is caught and logged, and the stored display
     * stays unchanged.
     */
    public static void receiveDisplay(String json) {
        if (hasAllKeys(json, "type", "cmd", "display")) {
            try {
                JSONObject jsonObject = new JSONObject(json);
                if (jsonObject.optString("type").equals("client")) {
                    Logger.d("receiveDisplay: " + json);
                    AppConfig.getInstance().setDisplay(jsonObject.getInt("display"));
                }
            } catch (JSONException e) {
                Logger.e("receiveDisplay error: %s", e.getMessage());
            }
        }
    }

    /**
     * Applies the host's do-not-disturb status from a "doNotDisturb"/"status" message. optBoolean
     * gives false when action cannot be read as a boolean.
     */
    public static void receiveDoNotDisturb(String json) {
        if (hasAllKeys(json, "type", "cmd", "action")) {
            try {
                JSONObject jsonObject = new JSONObject(json);
                if (jsonObject.optString("type").equals("doNotDisturb") &&
                        jsonObject.optString("cmd").equals("status")) {
                    Logger.d("receiveDoNotDisturb: " + json);
                    boolean action = jsonObject.optBoolean("action");
                    // AppConfig is updated only when the value changes. A notification is raised
                    // only on a change to true while notifications are enabled, so repeated "true"
                    // messages notify once.
                    if (AppConfig.getInstance().isDoNotDisturb() != action) {
                        AppConfig.getInstance().setDoNotDisturb(action);
                        if (MyApplication.getInstance().isNotificationEnabled() && action) {
                            Context context = MyApplication.getContext();
                            String title = context.getString(R.string.do_not_disturb_mode);
                            NotificationHelper.NotificationType type = NotificationHelper.NotificationType.DO_NOT_DISTURB;
                            NotificationHelper.getInstance(context).show(title, "", type);
                        }
                    }
                    // Casting is stopped whenever the status is true and a DialogHelper dialog is
                    // active, even if the status did not change. The "do_not_disturb" event is
                    // posted for every matching message.
                    boolean isDialogShown = DialogHelper.isActive();
                    if (isDialogShown && action) {
                        MyApplication.stopCastOnMainThread();
                    }
                    EventBus.getDefault().post(new EventMessage("do_not_disturb"));
                }
            } catch (JSONException e) {
                Logger.e("receiveConnectDoNotDisturb error: %s", e.getMessage());
            }
        }
    }

    /**
     * Sends this device's do-not-disturb switch using the same type, cmd and action layout that
     * receiveDoNotDisturb reads.
     */
    public static void sendDoNotDisturb(boolean action) {
        try {
            JSONObject json = new JSONObject();
            json.put("type", "doNotDisturb");
            json.put("cmd", "status");
            json.put("action", action);
            SocketClient socketClient = SocketClient.getInstance();
            socketClient.sendJson(json);
        } catch (JSONException e) {
            Logger.e("sendDoNotDisturb error: %s", e.getMessage());
        }
    }

    /**
     * Sends the keep-display setting as a client/settings message.
     */
    public static void sendKeepDisplay(boolean action) {
        try {
            JSONObject json = new JSONObject();
            json.put("type", "client");
            json.put("cmd", "settings");
            json.put("keepDisplay", action);
            SocketClient socketClient = SocketClient.getInstance();
            socketClient.sendJson(json);
        } catch (JSONException e) {
            Logger.e("sendKeepDisplay error: %s", e.getMessage());
        }
    }

    /**
     * Sends this device's screen size as a client/resolution message with width and height in
     * separate fields.
     */
    public static void sendResolutionChange(int screenWidth, int screenHeight) {
        try {
            JSONObject json = new JSONObject();
            json.put("type", "client");
            json.put("cmd", "resolution");
            json.put("screenWidth", screenWidth);
            json.put("screenHeight", screenHeight);
            SocketClient socketClient = SocketClient.getInstance();
            socketClient.sendJson(json);
        } catch (JSONException e) {
            Logger.e("sendResolutionChange error: %s", e.getMessage());
        }
    }

    /**
     * Sends the synchronize flag currently held in ConnectionManager, not a value passed in.
     */
    public static void sendSynchronizeStatus() {
        try {
            JSONObject json = new JSONObject();
            json.put("type", "synchronize");
            json.put("cmd", "status");
            json.put("action", ConnectionManager.getInstance().isSynchronize());
            SocketClient socketClient = SocketClient.getInstance();
            socketClient.sendJson(json);
        } catch (JSONException e) {
            Logger.e("sendSynchronize error: %s", e.getMessage());
        }
    }

    /**
     * Parses with Gson and acts only when type is "synchronize". cmd "status" sets the synchronize
     * flag and posts "synchronize"; cmd "permission" sets the synchronize permission and posts
     * "permission". Any other cmd is logged. Malformed text is ignored by the empty catch.
     */
    public static void receiveSynchronize(String json) {
        try {
            Gson gson = new Gson();
            HostTypeSync hostTypeSync = gson.fromJson(json, HostTypeSync.class);
            if ("synchronize".equals(hostTypeSync.getType())) {
                String cmd = hostTypeSync.getCmd();
                int type;
                switch (cmd) {
                    case "status":
                        type = 0;
                        break;
                    case "permission":
                        type = 1;
                        break;
                    default:
                        type = -1;
                }
                switch (type) {
                    case 0:
                        // action is carried as text and read with Boolean.parseBoolean, so only
                        // "true", ignoring case, gives true; anything else, including null, gives
                        // false.
                        ConnectionManager.getInstance().setSynchronize(Boolean.parseBoolean(hostTypeSync.getAction()));
                        EventBus.getDefault().post(new EventMessage("synchronize"));
                        break;
                    case 1:
                        ConnectionManager.getInstance().setSynchronizePermission(Boolean.parseBoolean(hostTypeSync.getAction()));
                        EventBus.getDefault().post(new EventMessage("permission"));
                        break;
                    default:
                        Logger.e("receiveSynchronize: unknown command");
                }
            }
        } catch (JsonSyntaxException e) {
            // not a synchronize message
        }
    }

    /**
     * Asks the host to launch one of the apps listed by receiveAllAppsResponse, identified by app
     * name, class name and package name.
     */
    public static void sendStartApp(String appName, String className, String packageName) {
        try {
            JSONObject json = new JSONObject();
            json.put("type", "hostController");
            json.put("cmd", "allApps");
            json.put("action", "startApp");
            json.put("appName", appName);
            json.put("className", className);
            json.put("packageName", packageName);
            Logger.d("sendOpenApp json = " + json);
            SocketClient socketClient = SocketClient.getInstance();
            socketClient.sendJson(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the host to start a call for the given category. WEB_RTC_MIRROR sends direction "down"
     * and every other mode sends "up". Only WEB_RTC_CAST adds use_vp8, sent as the string "1".
     */
    public static void sendStartCall(CastMode castMode, String castType) {
        try {
            JSONObject json = new JSONObject();
            json.put("type", "startCall");
            json.put("direction", castMode == CastMode.WEB_RTC_MIRROR ? "down" : "up");
            json.put("category", castType);
            if (castMode == CastMode.WEB_RTC_CAST) {
                json.put("use_vp8", "1");
            }
            SocketClient socketClient = SocketClient.getInstance();
            socketClient.sendJson(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Pause, stop and resume differ only in their type value and carry no other fields.
     */
    public static void sendPauseMedia() {
        MediaAction mediaAction = new MediaAction();
        mediaAction.setType("pauseMedia");
        SocketClient socketClient = SocketClient.getInstance();
        socketClient.sendAsync(new Gson().toJson(mediaAction));
    }

    public static void sendStopMedia() {
        MediaAction mediaAction = new MediaAction();
        mediaAction.setType("stopMedia");
        SocketClient socketClient = SocketClient.getInstance();
        socketClient.sendAsync(new Gson().toJson(mediaAction));
    }

    public static void sendResumeMedia() {
        MediaAction mediaAction = new MediaAction();
        mediaAction.setType("resumeMedia");
        SocketClient socketClient = SocketClient.getInstance();
        socketClient.sendAsync(new Gson().toJson(mediaAction));
    }

    /**
     * Asks the host to play one item, giving the media type, its position and mediaSession, sent
     * as the signature.
     */
    public static void sendPlayMedia(String mediaType, int index, String mediaSession) {
        MediaAction mediaAction = new MediaAction();
        mediaAction.setType("playMedia");
        mediaAction.setMediaType(mediaType);
        mediaAction.setIndex(index);
        mediaAction.setSignature(mediaSession);
        SocketClient socketClient = SocketClient.getInstance();
        socketClient.sendAsync(new Gson().toJson(mediaAction));
    }

    /**
     * Builds one page of the media list. count is the number of items on this page, not in the
     * whole list. page and totalPages count from 1. offset is sent as the start time and title as
     * the signature.
     */
    private static MediaList buildMediaList(String mediaType, int index, int offset, Data data, int count,
                                            int page, int totalPages, String title) {
        MediaList mediaList = new MediaList();
        mediaList.setType("playMedia");
        mediaList.setMediaType(mediaType);
        mediaList.setIndex(index);
        mediaList.setStartTimeMs(offset);
        mediaList.setData(data);
        mediaList.setTotal(count);
        mediaList.setCurrentPartition(page);
        mediaList.setTotalPartition(totalPages);
        mediaList.setSignature(title);
        return mediaList;
    }

    // Sends the media list in pages of 200 items
    public static void sendMediaList(ArrayList<ShareUtils.MediaItem> items, int index, int offset) {
        // items must hold at least one element and index must be a valid position, because
        // items.get(0) and items.get(index) are read before the loop. The first item's media type
        // applies to the whole list: 1 is image, 2 is video and anything else is document.
        int kind = items.get(0).getMediaType();
        String mediaType;
        if (kind == 1) {
            mediaType = "image";
        } else if (kind == 2) {
            mediaType = "video";
        } else {
            mediaType = "document";
        }
        int size = items.size();
        // Worked example: 450 items give ceil(450 / 200.0) = 3 pages. Pages 1 and 2 leave from the
        // loop, at i = 199 and i = 399, and the last 50 items go out after the loop as page 3.
        int totalPages = (int) Math.ceil(size / 200.0);
        Data data = new Data();
        ArrayList<ListItem> pageItems = new ArrayList<>();
        String title = items.get(index).getTitle();
        for (int i = 0; i < size; i++) {
            ListItem listItem = new ListItem();
            listItem.setMedia(mediaType);
            String folder;
            // Shared items are addressed under the "share" folder; others use the media type as
            // the folder.
            if (items.get(i).isShared()) {
                folder = "share";
            } else {
                folder = mediaType;
            }
            String bundleName;
            if (items.get(i).getDisplayName() != null) {
                bundleName = items.get(i).getDisplayName();
            } else {
                bundleName = "";
            }
            // An item with a display name is sent as a zip whose name has every dot replaced by an
            // underscore; for example "a.b.mp4" becomes "a_b_mp4.zip", used both in the url and as
            // the file name. Items without a display name are addressed by their id, and no file
            // name is set.
            if (!Objects.equals(bundleName, "")) {
                String zipName = bundleName.replace(".", "_") + ".zip";
                listItem.setUrl(ShareUtils.buildServerUrl(folder, zipName));
                listItem.setFileName(zipName);
            } else {
                listItem.setUrl(ShareUtils.buildServerUrl(folder, String.valueOf(items.get(i).getId())));
            }
            pageItems.add(listItem);
            // A full page of 200 is sent at once and fresh Data and list objects are started. The
            // page number (i + 1) / 200 is exact because this runs only when i + 1 is a multiple
            // of 200.
            if (pageItems.size() % 200 == 0) {
                data.setList(pageItems);
                MediaList mediaList = buildMediaList(mediaType, index, offset, data, pageItems.size(),
                        (i + 1) / 200, totalPages, title);
                SocketClient socketClient = SocketClient.getInstance();
                socketClient.sendAsync(new Gson().toJson(mediaList));
                try {
                    // The calling thread is blocked for 100 ms after each full page. An interrupt
                    // is printed and the loop carries on.
                    Thread.sleep(100L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                data = new Data();
                pageItems = new ArrayList<>();
            }
        }
        // The leftover page is always numbered totalPages. When the size is an exact multiple of
        // 200, for example 400, nothing is left over and no extra message is sent.
        if (pageItems.size() != 0) {
            data.setList(pageItems);
            MediaList mediaList = buildMediaList(mediaType, index, offset, data, pageItems.size(),
                    totalPages, totalPages, title);
            SocketClient socketClient = SocketClient.getInstance();
            socketClient.sendAsync(new Gson().toJson(mediaList));
        }
    }

    /**
     * Asks the host for its installed apps. The answer arrives through receiveAllAppsResponse.
     */
    public static void sendAllAppsRequest() {
        try {
            JSONObject json = new JSONObject();
            json.put("type", "hostController");
            json.put("cmd", "allApps");
            json.put("action", "request");
            Logger.d("sendAllApps: json = " + json);
            SocketClient socketClient = SocketClient.getInstance();
            socketClient.sendJson(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Refills appList from a hostController/allApps response. getString is used for each field, so
     * an entry missing appName, packageName, className or appIcon throws JSONException. In that
     * case the stack trace is printed, appList keeps only the entries read before it, and the
     * listener is not called.
     */
    public static void receiveAllAppsResponse(String json, AppListListener appListListener) {
        try {
            if (hasAllKeys(json, "type", "cmd", "action", "list")) {
                JSONObject jsonObject = new JSONObject(json);
                if (jsonObject.getString("type").equals("hostController") &&
                        jsonObject.getString("cmd").equals("allApps") &&
                        jsonObject.getString("action").equals("response")) {
                    Logger.d("receiveAllappsResponse: msg = " + json);
                    JSONArray appArray = jsonObject.getJSONArray("list");
                    // The list is cleared before parsing, so the result replaces the previous
                    // response rather than adding to it.
                    appList.clear();
                    for (int i = 0; i < appArray.length(); i++) {
                        String label = appArray.getJSONObject(i).getString("appName");
                        String packageName = appArray.getJSONObject(i).getString("packageName");
                        String className = appArray.getJSONObject(i).getString("className");
                        String icon = appArray.getJSONObject(i).getString("appIcon");
                        ShareUtils.ShareInfo app = new ShareUtils.ShareInfo(icon, label, packageName,
                                className);
                        appList.add(app);
                    }
                    if (appListListener != null) {
                        appListListener.onAppList(appArray);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles a "cast"/"resume" message by briefly showing an invisible overlay window. The work
     * is posted to the main looper because views are added to the WindowManager from the main
     * thread.
     */
    public static void receiveCastResume(String json) {
        final Handler handler = new Handler(Looper.getMainLooper());
        ConstraintLayout layout = new ConstraintLayout(MyApplication.getContext());
        if (hasAllKeys(json, "type", "cmd")) {
            try {
                JSONObject jsonObject = new JSONObject(json);
                if (jsonObject.optString("type").equals("cast") &&
                        jsonObject.optString("cmd").equals("resume")) {
                    final WindowManager wm = (WindowManager) MyApplication.getContext().getSystemService(Context.WINDOW_SERVICE);
                    // TYPE_APPLICATION_OVERLAY needs the draw-over-other-apps permission on
                    // Android. The flags keep the window from taking focus or touches outside
                    // itself.
                    final WindowManager.LayoutParams wmlp = new WindowManager.LayoutParams(
                            WindowManager.LayoutParams.WRAP_CONTENT,
                            WindowManager.LayoutParams.WRAP_CONTENT,
                            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                                    | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                            PixelFormat.TRANSLUCENT);
                    wmlp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                    // The WRAP_CONTENT size given to the constructor is replaced with a fixed 1x1
                    // pixel window at the bottom center.
                    wmlp.width = 1;
                    wmlp.height = 1;
                    // Briefly attaching a 1x1 overlay view brings the app back to the front
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            wm.addView(layout, wmlp);
                            wm.removeView(layout);
                        }
                    });
                }
            } catch (JSONException e) {
                Logger.e("receiveCastResolution error: %s", e.getMessage());
            }
        }
    }

    /**
     * Sends a volume value in an "audio"/"volume" message, the same layout that receiveVolume
     * reads.
     */
    public static void sendVolume(int volume) {
        try {
            JSONObject json = new JSONObject();
            json.put("type", "audio");
            json.put("cmd", "volume");
            json.put("value", volume);
            SocketClient socketClient = SocketClient.getInstance();
            socketClient.sendJson(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the host's volume in ConnectionManager before calling the listener. Here getString
     * and getInt throw on wrong types; that is caught and printed, and then nothing is stored and
     * the listener is not called.
     */
    public static void receiveVolume(String json, VolumeListener volumeListener) {
        if (hasAllKeys(json, "type", "cmd", "value")) {
            try {
                JSONObject jsonObject = new JSONObject(json);
                if (jsonObject.getString("type").equals("audio") &&
                        jsonObject.getString("cmd").equals("volume")) {
                    int volume = jsonObject.getInt("value");
                    ConnectionManager.getInstance().setAudioVolume(volume);
                    volumeListener.onVolume(volume);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public interface VolumeListener {
        void onVolume(int volume);
    }

    /**
     * Sends typed text to the host as a "textInput" message.
     */
    public static void sendTextInput(String text) {
        try {
            JSONObject json = new JSONObject();
            json.put("type", "textInput");
            json.put("text", text);
            SocketClient socketClient = SocketClient.getInstance();
            socketClient.sendJson(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a single key code to the host as a "keyPress" message.
     */
    public static void sendKeyPress(int keyCode) {
        try {
            JSONObject json = new JSONObject();
            json.put("type", "keyPress");
            json.put("keyCode", keyCode);
            SocketClient socketClient = SocketClient.getInstance();
            socketClient.sendJson(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a seek position in milliseconds. Any exception is caught and only printed.
     */
    public static void sendSeekMedia(long timeMs) {
        try {
            JSONObject json = new JSONObject();
            json.put("type", "seekMedia");
            json.put("timeMs", timeMs);
            SocketClient socketClient = SocketClient.getInstance();
            socketClient.sendJson(json);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the url that ShareUtils builds for the given audio Uri. A JSONException is logged and
     * nothing is sent.
     */
    public static void sendAudioFile(Uri data) {
        try {
            JSONObject json = new JSONObject();
            json.put("type", "audioFile");
            json.put("url", ShareUtils.buildAudioUrl(data));
            SocketClient socketClient = SocketClient.getInstance();
            socketClient.sendJson(json);
        } catch (JSONException e) {
            Logger.e("sendName error: %s", e.getMessage());
        }
    }

    /**
     * Parses content as a JSON object and reports whether every named key is present. Text that is
     * not a JSON object, including null, makes it return false after printing the stack trace, so
     * callers that gate on it ignore such text. With no keys given, it returns true for any JSON
     * object.
     */
    public static boolean hasAllKeys(String content, String... keys) {
        try {
            JSONObject jsonObject = new JSONObject(content);
            for (String key : keys) {
                if (!jsonObject.has(key))
                    return false;
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Passes the host's numeric result for a TCP call start to the listener. optInt gives 0 for a
     * non-numeric result.
     */
    public static void receiveStartCallTcp(String json, TcpResultListener tcpResultListener) {
        if (hasAllKeys(json, "type", "result")) {
            try {
                JSONObject jsonObject = new JSONObject(json);
                if (jsonObject.optString("type").equals("startCallTcp")) {
                    Logger.d("receiveTcpResult: " + json);
                    tcpResultListener.onResult(jsonObject.optInt("result"));
                }
            } catch (JSONException e) {
                Logger.e("receiveTcpResult error: %s", e.getMessage());
            }
        }
    }

    public interface TcpResultListener {
        void onResult(int result);
    }

    /**
     * Calls onStop only for a "stopCallTcp" message whose direction is "up" or "down"; any other
     * direction is ignored.
     */
    public static void receiveStopCallTcp(String json, TcpStopListener tcpStopListener) {
        if (hasAllKeys(json, "type", "direction")) {
            try {
                JSONObject jsonObject = new JSONObject(json);
                String direction = jsonObject.optString("direction");
                if (jsonObject.optString("type").equals("stopCallTcp") &&
                        (direction.equals("up") ||
                                direction.equals("down"))) {
                    Logger.d("receiveStopTcp: %s", json);
                    tcpStopListener.onStop();
                }
            } catch (JSONException e) {
                Logger.e("receiveTcpResult error: %s", e.getMessage());
            }
        }
    }

    public interface TcpStopListener {
        void onStop();
    }

    public interface AuthModeListener {
        void onAuthModeChanged();
    }

    /**
     * Acts only when the message parses with Gson and both isOpen and authorizationMode are true.
     * It then resets the socket, records that authentication is required, notifies the listener if
     * one is given, and closes the connection. setAuthRequired therefore always receives true
     * here.
     */
    public static void receiveAuthMode(String json, AuthModeListener authModeListener) {
        try {
            Gson gson = new Gson();
            HostAuthMode hostAuthMode = gson.fromJson(json, HostAuthMode.class);
            if (hostAuthMode.getIsOpen() && hostAuthMode.isAuthorizationMode()) {
                SocketClient socketClient = SocketClient.getInstance();
                socketClient.resetConnectionAsync();
                AppConfig.getInstance().setAuthRequired(hostAuthMode.isAuthorizationMode());
                if (authModeListener != null) {
                    authModeListener.onAuthModeChanged();
                }
                MyApplication.getInstance().onConnectionClosed();
            }
        } catch (JsonSyntaxException e) {
            // not an auth mode message
        }
    }

    /**
     * Implemented by the caller of receiveConnectPasswordAction. Only one of its two methods is
     * called per matching message.
     */
    public interface ConnectPasswordActionListener {
        void onAuthenticationNotRequired();

        void onAuthenticationRequired();

    }

    /**
     * Requests a TCP call with the direction fixed to "down". The host's answer arrives through
     * receiveStartCallTcp.
     */
    public static void sendStartCallTcp() {
        TcpCastRequest tcpCastRequest = new TcpCastRequest();
        tcpCastRequest.setType("startCallTcp");
        tcpCastRequest.setDirection("down");
        SocketClient socketClient = SocketClient.getInstance();
        socketClient.sendAsync(new Gson().toJson(tcpCastRequest));
    }

    /**
     * Asks the host to stop the TCP call in the given direction. receiveStopCallTcp accepts only
     * "up" and "down".
     */
    public static void sendStopCallTcp(String direction) {
        try {
            JSONObject json = new JSONObject();
            json.put("type", "stopCallTcp");
            json.put("direction", direction);
            SocketClient socketClient = SocketClient.getInstance();
            socketClient.sendJson(json);
        } catch (JSONException e) {
            Logger.e("stopCallTcp error: %s", e.getMessage());
        }
    }

    /**
     * Posts "host_stop_call" for any JSON object whose type is "stopCall". No hasAllKeys check is
     * made, and text that is not JSON is only logged.
     */
    public static void receiveHostStopCall(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            if (jsonObject.optString("type").equals("stopCall")) {
                EventMessage profileOption = new EventMessage("host_stop_call");
                EventBus.getDefault().post(profileOption);
                Logger.d("receiveHostStopCall");
            }
        } catch (JSONException e) {
            Logger.e("receiveHostStopCall: %s", e.getMessage());
        }
    }

    /**
     * Tells the listener whether the host needs a password, from a
     * "connectPassword"/"authentication" message. Any action that optBoolean cannot read as true,
     * including a missing one, counts as not required.
     */
    public static void receiveConnectPasswordAction(String json, ConnectPasswordActionListener connectPasswordActionListener) {
        if (hasAllKeys(json, "type", "cmd", "action")) {
            try {
                JSONObject jsonObject = new JSONObject(json);
                if (jsonObject.optString("type").equals("connectPassword") &&
                        jsonObject.optString("cmd").equals("authentication")) {
                    Logger.d("receiveConnectPasswordAction: " + json);
                    if (jsonObject.optBoolean("action")) {
                        connectPasswordActionListener.onAuthenticationRequired();
                    } else {
                        connectPasswordActionListener.onAuthenticationNotRequired();
                    }
                }
            } catch (JSONException e) {
                Logger.e("receiveConnectPasswordAction error: %s", e.getMessage());
            }
        }
    }

    /**
     * Reports the verdict on a password sent by sendConnectPassword. Only type is checked, not
     * cmd. A result other than "success" or "failed" calls neither listener method.
     */
    public static void receiveConnectPasswordResult(String json, ConnectPasswordResultListener connectPasswordResultListener) {
        if (hasAllKeys(json, "type", "cmd", "result")) {
            Gson gson = new Gson();
            ConnectPasswordResult connectPasswordResult = gson.fromJson(json, ConnectPasswordResult.class);
            if (connectPasswordResult.getType().equals("connectPassword")) {
                switch (connectPasswordResult.getResult()) {
                    case "success":
                        connectPasswordResultListener.onSuccess();
                        break;
                    case "failed":
                        connectPasswordResultListener.onFailed();
                }
            }
        }
    }

    public interface ConnectPasswordResultListener {
        void onFailed();

        void onSuccess();
    }

    /**
     * Reports a boolean result to the listener for any message that has type, cmd, action and
     * result keys. None of their values are checked, and a result that optBoolean cannot read
     * gives false.
     */
    public static void receiveActionResult(String json, BooleanResultListener booleanResultListener) {
        if (CastMessages.hasAllKeys(json, "type", "cmd", "action", "result")) {
            try {
                JSONObject jsonObject = new JSONObject(json);
                boolean success = jsonObject.optBoolean("result");
                booleanResultListener.onResult(success);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public interface BooleanResultListener {
        void onResult(boolean success);
    }
}
