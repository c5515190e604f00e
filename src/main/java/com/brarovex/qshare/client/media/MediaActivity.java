/*
 * Lets the user browse local media albums, select items and ask a remote receiver to cast them,
 * with the media served through a bound HttpService. onCreate binds the service, builds the
 * toolbar, creates the MediaAdapter on a background thread and then shows the album list. When the
 * service connects, resolveShareIntent handles items shared from other apps. Without a share
 * intent, checkMediaItems restores items from RequestCodeHolder and sends a new cast request.
 * While the activity is resumed, socket messages pass through a chain of CastMessages handlers,
 * and an approved cast opens ShowMediaActivity with mediaItems. The selection listener, back
 * handling and intent resolution all read and replace the shared mediaItems list.
 */
package com.brarovex.qshare.client.media;

import app.cast.CastMessages;
import app.cast.AppConfig;
import app.cast.EventMessage;
import app.cast.SocketClient;
import app.cast.ToolbarController;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.brarovex.qshare.MyApplication;
import com.brarovex.qshare.R;
import com.brarovex.qshare.client.control.ControlActivity;
import com.brarovex.qshare.httpserver.HttpService;

import java.io.File;
import java.util.ArrayList;
import java.util.Objects;

import app.common.DialogHelper;
import common.FileHelper;
import app.common.NotificationHelper;
import app.common.ShareUtils;
import app.common.ShareUtils.MediaGroup;
import app.common.ShareUtils.MediaItem;

import logging.Logger;
import state.RequestCodeHolder;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MediaActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Assigned in onServiceConnected and cleared on disconnect; it is given the URIs that the
     * server exposes for thumbnails and shared items.
     */
    private HttpService.ShareHttpServer httpServer;

    /**
     * The current selection, or the items built from a share intent; the media type and id of
     * element 0 decide which cast request and thumbnail URL are sent.
     */
    private ArrayList<MediaItem> mediaItems = new ArrayList<>();

    /**
     * Start position handed to ShowMediaActivity; it is 0 when items are reloaded from
     * RequestCodeHolder, otherwise the holder's stored index.
     */
    private int startIndex = 0;

    private boolean autoPlay;

    private ToolbarController mediaPanel;

    private ProgressBar progressBar;

    /**
     * False on creation and set true by startShowMedia; once true, the share button relaunches
     * playback directly instead of sending a new cast request.
     */
    private boolean sharing;

    /**
     * Assigned and registered in onResume, unregistered in onPause, so events arrive only while
     * the activity is in the foreground.
     */
    private EventBus eventBus;

    /**
     * These views are looked up again on every updateSelectionUi call; shareButton is only
     * assigned there when the count is above zero, and the share-button click relies on that.
     */
    private LinearLayout shareOptionsLayout;
    private LinearLayout hintLayout;
    private LinearLayout selectedLayout;
    private TextView selectedCountText;
    private Button shareButton;

    private MediaAdapter mediaAdapter;

    /**
     * Shared by the system back gesture and the toolbar return icon. A non-empty back stack means
     * the file list of an album is showing, so the selection is dropped, the toolbar returns to
     * its album-level state and the fragment is popped. At album level it stops remote media and
     * closes the activity.
     */
    private final OnBackPressedCallback backCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {

            var reqCodeHolder = RequestCodeHolder.getInstance();
            // Puts back the request code that was active before the current one.
            reqCodeHolder.setRequestCode(reqCodeHolder.getLastRequestCode());
            AppConfig.getInstance().resetReconnect();

            var fm = getSupportFragmentManager();

            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                Logger.debug("back to directory list");
                mediaItems = new ArrayList<>();
                mediaAdapter.finishSelection();
                mediaPanel.showTitleOnly(getString(R.string.media_text));
                mediaPanel.setPrimaryButtonVisible(false);
                mediaPanel.setSecondaryButtonVisible(false);
                mediaPanel.setHostIconAction(true, MediaActivity.this);
                fm.popBackStack();
            } else {
                CastMessages.sendStopMedia();
                Logger.debug("back to home");
                finish();
            }
        }
    };

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // resolveShareIntent runs here, not in onCreate, because it needs httpServer to
            // publish URIs.
            var binder = (HttpService.ServiceBinder) service;
            httpServer = binder.getService().getServer();
            resolveShareIntent();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            httpServer = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passing null instead of the saved state keeps old fragments from being restored, so the
        // fragments are always rebuilt by initMediaAsync.
        super.onCreate(null);

        Logger.debug("onCreate");
        boolean isLandscapeLargeScreen = AppConfig.getInstance().isScreenLarge();
        if (!isLandscapeLargeScreen) {
            // Only large screens may rotate; all other devices are locked to portrait.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.activity_media);
        progressBar = findViewById(R.id.media_progress);
        getOnBackPressedDispatcher().addCallback(this, backCallback);
        sharing = false;

        // initPanel must run before onResume, which calls mediaPanel.updateHostIcon, and before
        // onPostExecute, which also uses mediaPanel.
        bindHttpService();
        initPanel();
        initMediaAsync();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.debug("onDestroy");
        // Pairs with bindHttpService in onCreate.
        unbindHttpService();
        DialogHelper.dismissDialog();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventMessage eventMessage) {
        switch (eventMessage.getName()) {
            case "enable_click_file":

                if (mediaAdapter != null)
                    mediaAdapter.setSelectedViewEnabled(true);

                break;

            case "host_stop_call":
                finish();
                break;

            case "no_heartbeat":

                Logger.debug("Media, no heart beat");
                MyApplication.getInstance().keepAlive = true;
                AppConfig.getInstance().setTransferAction(null);
                NotificationHelper.getInstance(MyApplication.getContext()).cancelNotification(NotificationHelper.NotificationType.HOST_REQUEST);
                MyApplication.getInstance().backToSearch();
                break;

            default:
                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger.debug("onPause");
        // The callback is keyed by this class name: it is added in onResume and removed here, so
        // socket messages reach this activity only while it is resumed.
        SocketClient.getInstance().removeCallback(MediaActivity.class.getSimpleName());
        eventBus.unregister(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.debug("onResume");
        SocketClient.getInstance().addCallback(MediaActivity.class.getSimpleName(), connectionListener);

        if (mediaAdapter != null)
            mediaAdapter.setSelectedViewEnabled(true);

        mediaPanel.updateHostIcon();

        eventBus = EventBus.getDefault();
        eventBus.register(this);
    }

    private final SocketClient.ConnectionCallback connectionListener = new SocketClient.ConnectionCallback() {
        @Override
        public void onConnect() {
        }

        @Override
        public void onReset() {
        }

        @Override
        public void onDisconnect() {
        }

        @Override
        public void onReconnectGiveUp() {
        }

        // Each handler gets the same raw JSON; the CastMessages receivers inside them decide
        // whether the message concerns them, so one message may trigger several handlers.
        @Override
        public boolean onMessage(String json) {

            MediaActivity.this.refreshClientConnection(json);
            MediaActivity.this.refreshClientPermissions(json);
            MediaActivity.this.showStopDialog(json);
            MediaActivity.this.showHostDialog(json);
            MediaActivity.this.showCancelDialog(json);
            MediaActivity.this.showCastDialog(json);
            MediaActivity.this.showNotice(json);
            return false;
        }
    };

    /**
     * Runs only when the activity was not started by a share intent. If mediaItems is empty, the
     * items come from RequestCodeHolder and start at 0; otherwise only the start index comes from
     * the holder. Example: holder items whose first element has type 2 lead to a thumbnail-video
     * URL for its id, its URIs being sent to the server, and a video request.
     */
    private void checkMediaItems() {
        Logger.debug("checkMediaItems");

        if (mediaItems == null || mediaItems.isEmpty()) {
            mediaItems = RequestCodeHolder.getInstance().getMediaItems();
            startIndex = 0;
        } else {
            startIndex = RequestCodeHolder.getInstance().getIndex();
        }

        // The holder may also be empty, in which case no cast request is sent.
        if (mediaItems == null || mediaItems.isEmpty())
            return;

        // autoPlay is only set here and is only used by the requests below.
        autoPlay = RequestCodeHolder.getInstance().isAutoPlay();

        switch (mediaItems.get(0).getMediaType()) {
            case 2:
                var thumbUrl = ShareUtils.buildItemUrl("thumbnail-video", mediaItems.get(0).getId());
                shareThumbnails();
                CastMessages.sendCastRequest("video", thumbUrl, autoPlay);
                break;
            case 1:
                thumbUrl = ShareUtils.buildItemUrl("thumbnail-image", mediaItems.get(0).getId());
                shareThumbnails();
                CastMessages.sendCastRequest("image", thumbUrl, autoPlay);
                break;
            // Documents are requested by their zip name and pass no URIs to the server. Any other
            // type sends nothing.
            case 3:
                // The zip name matches the one resolveShareIntent creates: a display name of
                // report.pdf becomes report_pdf.zip.
                CastMessages.sendCastRequest("document", ShareUtils.buildServerUrl("document", mediaItems.get(0).getDisplayName().replace(".", "_") + ".zip"), autoPlay);
                break;
        }

    }

    /**
     * Publishes the URIs of the first item to the HTTP server; this is skipped while the service
     * is unbound or when that item has no URIs.
     */
    private void shareThumbnails() {

        var uriList = mediaItems.get(0).getUris();

        if (httpServer != null) {
            if (uriList != null && !uriList.isEmpty())
                httpServer.setShareUris(uriList);
        }
    }

    private void bindHttpService() {
        var intent = new Intent(this, HttpService.class);
        bindService(intent, serviceConnection, BIND_AUTO_CREATE);
    }

    /**
     * Queries the first row of each URI. Document items get the display name, and other items get
     * the whole uriList. dateTime is the time of the query, not a date of the media. index
     * advances for each URI whose query does not throw, including URIs with an empty cursor.
     * Example: for URIs a, b, c, if b returns no row, the items are a with index 0 and c with
     * index 2. An IllegalArgumentException is logged and that URI is skipped without advancing
     * index.
     */
    private ArrayList<MediaItem> queryMediaItems(ArrayList<Uri> uriList, int type) {

        var items = new ArrayList<MediaItem>();
        int index = 0;

        String[] projection = new String[]{
                MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME,
                MediaStore.Files.FileColumns.DISPLAY_NAME,
                MediaStore.Files.FileColumns.DATA,
                MediaStore.Files.FileColumns.MIME_TYPE,
                MediaStore.Video.Media.DURATION,
                MediaStore.Files.FileColumns._ID,
                MediaStore.Video.Media.WIDTH,
                MediaStore.Video.Media.HEIGHT,
        };

        for (var uri : uriList) {

            try (var cursor = getContentResolver().query(uri, projection, null, null, null)) {

                if (cursor != null && cursor.moveToFirst()) {
                    // getColumnIndexOrThrow throws IllegalArgumentException when the column is
                    // missing, and the catch below handles it.
                    String displayPath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA));
                    // an entry without a file path ends the query
                    if (displayPath == null) {
                        break;
                    }
                    var file = new File(displayPath);
                    String dateTime = String.valueOf(System.currentTimeMillis());
                    String name = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME));

                    if (type == 3) {
                        var item = new MediaItem(file, type, index, dateTime, name, true);
                        items.add(item);
                    } else {
                        var item = new MediaItem(file, type, index, dateTime, uriList, true);
                        items.add(item);
                    }
                }
                index++;
            } catch (IllegalArgumentException err) {
                Logger.logException(err);
            }
        }

        return items;
    }

    /**
     * The adapter is constructed off the main thread; onPostExecute runs on the main thread, so it
     * can touch views and start the album fragment.
     */
    @SuppressLint("StaticFieldLeak")
    private void initMediaAsync() {

        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... voids) {
                Logger.debug("start init media");
                mediaAdapter = new MediaAdapter(MediaActivity.this, mediaListener);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                Logger.debug("finished init media");

                // Nothing is shown if the background step did not create an adapter.
                if (mediaAdapter == null)
                    return;

                mediaPanel.setHostIconAction(true, MediaActivity.this);
                progressBar.setVisibility(View.GONE);

                // The album list is not added to the back stack, so at album level the back stack
                // count is zero and back closes the activity.
                showFragmentOnUiThread(AlbumFragment.newInstance(mediaAdapter), "media_type_dir", false);
            }
        }.execute();
    }

    private void initPanel() {
        mediaPanel = new ToolbarController(this);
        mediaPanel.showTitleOnly(getString(R.string.media_text));
        // The toolbar badge click is routed to this activity's onClick.
        mediaPanel.setBadgeAction(true, this);
    }

    private void enableShareButton() {
        shareButton.setEnabled(true);
    }

    /**
     * With toBack the transaction is added to the back stack under key, which is what makes
     * backCallback pop to the album list. Any exception from the transaction is logged and the
     * fragment is not shown.
     */
    private void showFragment(boolean toBack, Fragment fg, String key) {
        try {

            if (toBack)
                getSupportFragmentManager().beginTransaction().replace(R.id.media_fragment_container, fg, key).addToBackStack(key).commit();
            else
                getSupportFragmentManager().beginTransaction().replace(R.id.media_fragment_container, fg, key).commit();

        } catch (Exception e) {
            Logger.error("can not show " + key + " fragment%s", e.getMessage());
        }

    }

    /**
     * Handles the receiver's reply to a cast request. Approve launches ShowMediaActivity on the UI
     * thread; deny shows an error dialog and makes the items clickable again; cancel and close
     * only dismiss the dialog.
     */
    private void showCastDialog(String json) {

        CastMessages.receiveCastAction(this, json, new CastMessages.CastActionListener() {
            @Override
            public void onCancel() {
                Logger.debug("cast cancel");
                DialogHelper.dismissDialog();
            }

            @Override
            public void onApprove() {
                Logger.debug("cast approve");
                DialogHelper.dismissDialog();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        startShowMedia();
                    }
                });
            }

            @Override
            public void onDeny() {
                Logger.debug("cast deny");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DialogHelper.showErrorDialog(MediaActivity.this);
                        if (mediaAdapter != null)
                            mediaAdapter.setSelectedViewEnabled(true);
                    }
                });
            }

            @Override
            public void onClose() {
                Logger.debug("cast close");
                DialogHelper.dismissDialog();
            }
        });
    }

    /**
     * The dialog's button re-enables item clicks through the event bus and answers cancel to the
     * receiver.
     */
    private void showCancelDialog(String json) {

        CastMessages.receiveController(this, json, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new EventMessage("enable_click_file"));
                CastMessages.sendCastResponse("cancel");

                if (!mediaItems.isEmpty()) {
                    // A cancelled document request drops its item, while image and video
                    // selections are kept.
                    if (mediaItems.get(0).getMediaType() == 3) {
                        mediaItems.clear();
                    }
                }

                DialogHelper.dismissDialog();
            }
        });
    }

    private void showNotice(String json) {
        CastMessages.receiveCastRequestDialog(this, json);
    }

    /**
     * Host approve and abandon refresh the host icon on the UI thread; cancel, deny and abandon
     * dismiss the dialog; forbid is ignored.
     */
    private void showHostDialog(String json) {
        CastMessages.receiveHostAction(json, new CastMessages.HostActionListener() {
            @Override
            public void onCancel() {
                Logger.debug("host cancel");
                DialogHelper.dismissDialog();
            }

            @Override
            public void onApprove() {
                Logger.debug("host approve");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mediaPanel.updateHostIcon();
                    }
                });
            }

            @Override
            public void onDeny() {
                Logger.debug("host deny");
                DialogHelper.dismissDialog();
            }

            @Override
            public void onForbid(String s) {

            }

            @Override
            public void onAbandon() {
                Logger.debug("host abandon");
                DialogHelper.dismissDialog();

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mediaPanel.updateHostIcon();
                    }
                });
            }
        });
    }

    /**
     * Approving a transfer request makes this device stop being host, and the toolbar icon is
     * updated to match.
     */
    private void showStopDialog(String json) {

        CastMessages.showTransferRequest(this, json, new CastMessages.RequestApprovedListener() {
            @Override
            public void onApproved() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AppConfig.getInstance().setIsHost(false);
                        mediaPanel.updateHostIcon();
                    }
                });
            }
        });
    }

    private void refreshClientConnection(String json) {
        // No listener is passed, so nothing in this activity reacts to these messages.
        CastMessages.receiveClientConnection(json, null);
    }

    private void refreshClientPermissions(String json) {
        CastMessages.receiveClientPermissionList(json, null);
    }

    /**
     * Receives selection events from MediaAdapter and keeps mediaItems, the toolbar buttons and
     * the selection bar consistent with the adapter.
     */
    private final MediaAdapter.MediaSelectionListener mediaListener = new MediaAdapter.MediaSelectionListener() {

        @Override
        public void onSelectionEnd(ArrayList<MediaItem> list) {
            // Ending selection resets the bar to the zero-count hint state.
            mediaItems = new ArrayList<>();
            updateSelectionUi(0);
        }

        @Override
        public void onAlbumClick(ArrayList<MediaGroup> types, int position) {

            var type = types.get(position);
            Logger.debug("onDirItemClick: " + type.getName());
            mediaItems.clear();
            mediaPanel.showTitleOnly(type.getName());
            mediaPanel.setActionEnabled(false);
            mediaPanel.setPrimaryButtonAction(true, MediaActivity.this);
            showFragmentOnUiThread(MediaFragment.newInstance(mediaAdapter, position), "media_type_file", true);
            AppConfig.getInstance().setReconnectType(4);
        }

        @Override
        public void onSelectionStart(ArrayList<MediaItem> items) {
            // Copies the adapter's items into a new list, so later add and remove calls only
            // change this activity's list.
            mediaItems = new ArrayList<>();

            for (var item : items) {
                mediaItems.add(item);
            }

            updateSelectionUi(mediaItems.size());
            AppConfig.getInstance().setReconnectType(4);
        }

        @Override
        public void onItemClick(ArrayList<MediaItem> list, int position, String op) {

            var item = list.get(position);

            if ("add".equals(op)) {
                mediaItems.add(item);
            } else if ("remove".equals(op)) {
                mediaItems.remove(item);
            }

            // Example: in an album of 5 files, selecting the fifth shows unselect-all; removing
            // one leaves 4 and brings back select-all.
            if (mediaItems.size() == list.size()) {
                mediaPanel.setPrimaryButtonVisible(false);
                mediaPanel.setSecondaryButtonAction(true, MediaActivity.this);
            } else {
                mediaPanel.setPrimaryButtonAction(true, MediaActivity.this);
                mediaPanel.setSecondaryButtonVisible(false);
            }

            updateSelectionUi(mediaItems.size());
        }


    };

    /**
     * Called only from onServiceConnected, after httpServer is assigned. The video, image and
     * document extras are checked in that order and the first non-empty one is used. Video and
     * image items are published to the server, and a share thumbnail for position 0 is requested.
     * An empty query result shows the exit confirm dialog. If none of the extras has URIs, only an
     * error is logged.
     */
    private void resolveShareIntent() {

        Intent intent = getIntent();

        if (intent == null)
            return;

        String action = intent.getAction();
        if (!Intent.ACTION_SEND.equals(action) && !Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            checkMediaItems();
            return;
        }

        Logger.debug("resolveShareIntent");
        // Stops any media already playing on the receiver before a new share request.
        CastMessages.sendStopMedia();

        ArrayList<Uri> videoUriList = intent.getParcelableArrayListExtra("videoUri");
        ArrayList<Uri> imageUriList = intent.getParcelableArrayListExtra("imageUri");
        ArrayList<Uri> docUriList = intent.getParcelableArrayListExtra("docUri");

        if (videoUriList != null && !videoUriList.isEmpty()) {

            mediaItems = queryMediaItems(videoUriList, 2);

            if (!mediaItems.isEmpty()) {
                httpServer.setShareUris(videoUriList);
                var thumbUrl = ShareUtils.buildItemUrl("thumbnail-video-share", 0);
                CastMessages.sendCastRequest("video", thumbUrl, false);
            } else
                DialogHelper.showExitShowMediaConfirm(this);

            return;
        }

        if (imageUriList != null && !imageUriList.isEmpty()) {
            mediaItems = queryMediaItems(imageUriList, 1);

            if (!mediaItems.isEmpty()) {
                httpServer.setShareUris(imageUriList);
                var thumbUrl = ShareUtils.buildItemUrl("thumbnail-image-share", 0);
                CastMessages.sendCastRequest("image", thumbUrl, false);
            } else
                DialogHelper.showExitShowMediaConfirm(this);

            return;
        }

        // Exactly one document is accepted. It is zipped into the InstaShare 2 folder of the app's
        // external files dir; if that fails, copyFileAndZip is tried with the original URIs, and
        // the thumbnail URL uses the zip file name in both cases.
        if (docUriList != null && !docUriList.isEmpty()) {

            var files = getExternalFilesDirs(null);
            // files[0] is the primary external files directory; it is ensured before the query and
            // again after a failed retry.
            FileHelper.ensureDirectory(files[0].getPath());
            mediaItems = queryMediaItems(docUriList, 3);

            if (mediaItems.size() != 1) {
                DialogHelper.showExitShowMediaConfirm(this);
                return;
            }

            var file = mediaItems.get(0).getFile();
            var zipInputs = new File[]{file};
            String folder = Objects.requireNonNull(getExternalFilesDir("InstaShare 2")).getPath();
            // Example: a document named a.b.pdf is zipped to a_b_pdf.zip, the same name that
            // checkMediaItems requests.
            String fileName = folder + "/" + mediaItems.get(0).getDisplayName().replace(".", "_") + ".zip";
            File outputFile = new File(fileName);
            boolean success = FileHelper.zipFiles(zipInputs, outputFile);

            if (success) {
                Logger.debug("zipFiles success, fileName = %s", outputFile.getName());
                var thumbUrl = ShareUtils.buildServerUrl("thumbnail-doc", outputFile.getName());
                CastMessages.sendCastRequest("document", thumbUrl, false);
            } else {
                Logger.warning("zipFiles failed, call copyFileAndZip");
                if (FileHelper.copyFileAndZip(this, docUriList)) {
                    var thumbUrl = ShareUtils.buildServerUrl("thumbnail-doc", outputFile.getName());
                    CastMessages.sendCastRequest("document", thumbUrl, false);
                } else {
                    Logger.warning("retry failed, show failed dialog");
                    DialogHelper.showExitShowMediaConfirm(this);
                    FileHelper.ensureDirectory(files[0].getPath());
                }
            }

            return;
        }

        Logger.error("resolveShareIntent failed");
    }

    private void showFragmentOnUiThread(Fragment fg, String key, boolean toBack) {
        // Called both from onPostExecute and from adapter callbacks; runOnUiThread runs the
        // transaction at once when the caller is already on the UI thread.
        runOnUiThread(() -> showFragment(toBack, fg, key));
    }

    /**
     * Stores the selection, start index and request code 1100 in RequestCodeHolder for
     * ShowMediaActivity, then opens it. Any exception is only logged, and sharing stays true.
     */
    private void startShowMedia() {

        sharing = true;

        try {

            RequestCodeHolder.getInstance().setRequestCode(1100);
            RequestCodeHolder.getInstance().setItems(mediaItems, startIndex, false);
            AppConfig.getInstance().setReconnectType(4);
            startActivity(new Intent(MediaActivity.this, ShowMediaActivity.class));
        } catch (Exception e) {
            Logger.debug("media share error");
        }
    }

    private void unbindHttpService() {
        unbindService(serviceConnection);
    }

    /**
     * Example: with 3 items selected, the share options and hint are hidden, and the selected bar
     * shows the message with "3" highlighted in the accent color and wires the share button. With
     * 0 items, the options and hint return.
     */
    public void updateSelectionUi(int totalCount) {

        String selectedText = getString(R.string.media_updated_text, String.valueOf(totalCount));
        int textColor = getColor(R.color.colorAccent);

        SpannableString spannable = ShareUtils.highlightText(
                selectedText,
                textColor,
                String.valueOf(totalCount)
        );

        shareOptionsLayout = findViewById(R.id.media_share_options);
        hintLayout = findViewById(R.id.media_notice_layout);
        selectedLayout = findViewById(R.id.media_selected_layout);
        selectedCountText = findViewById(R.id.media_share_text);

        if (totalCount > 0) {
            shareOptionsLayout.setVisibility(View.GONE);
            hintLayout.setVisibility(View.GONE);
            selectedLayout.setVisibility(View.VISIBLE);
            selectedCountText.setText(spannable);
            shareButton = findViewById(R.id.media_share_button);
            shareButton.setOnClickListener(this);
        } else {
            shareOptionsLayout.setVisibility(View.VISIBLE);
            hintLayout.setVisibility(View.VISIBLE);
            selectedLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.app_return_icon:

                Logger.debug("back");
                // Runs the same steps as the back gesture; the reconnect state is reset again
                // afterwards.
                backCallback.handleOnBackPressed();
                AppConfig.getInstance().resetReconnect();
                break;

            case R.id.toolbar_badge_icon:
            case R.id.toolbar_host_icon:

                Logger.debug("host settings");
                startActivity(new Intent(MediaActivity.this, ControlActivity.class));
                break;

            case R.id.top_toobar_action_button:

                Logger.debug("click select all btn");

                // With an empty file list there is nothing to select, so the toolbar stays
                // unchanged.
                if (mediaAdapter.isCurrentEmpty())
                    break;

                mediaAdapter.startSelection();
                mediaAdapter.notifyDataSetChanged();
                mediaPanel.setPrimaryButtonVisible(false);
                mediaPanel.setSecondaryButtonAction(true, MediaActivity.this);

                break;

            case R.id.top_toobar_secondary_button:

                Logger.debug("click unselect all btn");
                mediaAdapter.finishSelection();
                mediaAdapter.notifyDataSetChanged();
                mediaPanel.setPrimaryButtonAction(true, MediaActivity.this);
                mediaPanel.setSecondaryButtonVisible(false);
                break;

            case R.id.media_share_button:

                Logger.debug("click share btn");

                // The button is disabled at once and re-enabled 1000 ms later by the Handler
                // below, so quick repeated taps cannot send several requests.
                shareButton.setEnabled(false);

                CastMessages.sendStopMedia();
                boolean isHost = AppConfig.getInstance().isHost();
                boolean isAlive = AppConfig.getInstance().isDoNotDisturb();

                // After a share has started, taps relaunch playback. Otherwise a device for which
                // isDoNotDisturb is true and which is not host gets the exit dialog, and every
                // other device sends a request for the first item's type. Type 1 uses the image
                // thumbnail and any other type the video one, but only types 1 and 2 send a
                // request.
                if (sharing) {
                    startShowMedia();
                } else if (isAlive && !isHost) {
                    DialogHelper.showExitMediaDialog(this);
                } else {
                    String thumbUrl;
                    int shareType = mediaItems.get(0).getMediaType();
                    if (shareType == 1) {
                        thumbUrl = ShareUtils.buildItemUrl("thumbnail-image",
                                mediaItems.get(0).getId());
                    } else {
                        thumbUrl = ShareUtils.buildItemUrl("thumbnail-video",
                                mediaItems.get(0).getId());
                    }

                    switch (shareType) {
                        case 1:
                            CastMessages.sendCastRequest("image", thumbUrl, false);
                            break;

                        case 2:
                            CastMessages.sendCastRequest("video", thumbUrl, false);
                            break;
                    }
                }

                // Handler() binds to the current thread's looper, here the main thread, because
                // onClick runs on it.
                new Handler().postDelayed(() -> {
                    enableShareButton();
                }, 1000);
                break;
        }
    }

}
