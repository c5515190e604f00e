/*
 * Shows a list of shared media items in a pager while mirroring playback to a remote side through
 * CastMessages, and reacts to the remote's status, error, swipe and host messages. onCreate loads
 * the list and index from RequestCodeHolder, builds the toolbar and views, binds HttpService and
 * sends the list; onResume then hooks a socket callback and the EventBus, and onPause removes
 * both. Each socket message is offered to every handler, which parses it with Gson only if its own
 * keys are present, and UI changes are posted with runOnUiThread. The request code in
 * RequestCodeHolder selects the flow: a video-frame capture switches it from 1100 to 1101, and
 * back or a lost heartbeat under 1101 calls restorePlayback to return to the original list.
 */
package com.brarovex.qshare.client.media;

import app.cast.CastMessages;
import app.cast.AppConfig;
import app.cast.EventMessage;
import app.cast.ConnectionManager;
import app.cast.SocketClient;
import app.cast.ToolbarController;
import app.common.DialogHelper;
import app.common.NotificationHelper;
import app.common.ShareUtils;

import logging.Logger;
import mediashare.MediaPagerAdapter;
import state.RequestCodeHolder;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.brarovex.qshare.MyApplication;
import com.brarovex.qshare.R;
import com.brarovex.qshare.bean.mediashare.MediaAction;
import com.brarovex.qshare.bean.mediashare.PlaybackError;
import com.brarovex.qshare.bean.mediashare.PlaybackStatus;
import com.brarovex.qshare.client.control.ControlActivity;
import com.brarovex.qshare.httpserver.HttpService;
import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import org.greenrobot.eventbus.ThreadMode;

public class ShowMediaActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Built in initShareController; its title follows the page shown, and its host icon is
     * refreshed on resume and after host changes.
     */
    private ToolbarController shareController;

    /**
     * Type of the item shown: 1 shows the image layout, 2 the video layout and 3 the document
     * view. It also decides whether a "play" status or a back press is treated as a document.
     */
    private int mediaType;
    private MediaPagerAdapter pagerAdapter;
    private ArrayList<ShareUtils.MediaItem> mediaItems;
    /**
     * Index into mediaItems of the page shown; read by the capture, save and page-text code.
     */
    private int currentIndex;

    private ImageView captureButton;
    private ImageView videoSaveButton;
    private ImageView photoSaveButton;
    private ImageView previewImage;
    private TextView pageIndicator;
    private ImageView typeIcon;
    private TextView descriptionText;
    private ViewPager viewPager;
    private View imageLayout;
    private View videoLayout;
    private ProgressBar progressBar;

    private EventBus eventBus;

    /**
     * Set to 1000 by handlePlaying and 1001 by handlePaused; the play button sends pause for 1000,
     * resume for 1001, and nothing while it is still 0.
     */
    private int playbackState;

    private TextView positionText;
    private TextView durationText;
    private SeekBar seekBar;
    private View overlayView;

    /**
     * Duration from the last "play" status. It stays 0 until then, and every percent conversion
     * returns early on 0 rather than divide or seek against an unknown length.
     */
    private int durationMs;
    /**
     * Holds the paused status's timeMs times 1000, the unit getFrameAtTime reads as microseconds;
     * restorePlayback divides it back by 1000.
     */
    private long positionMs;
    /**
     * Post-incremented on each save click, so successive screenshot requests carry 0, 1, 2 and so
     * on.
     */
    private int captureCount = 0;
    /**
     * True while the user drags the seek bar, so handleTimeUpdate does not move the thumb under
     * the finger.
     */
    private boolean seeking = false;

    /**
     * Null until the service binds and again after it disconnects, so every use checks for null
     * first.
     */
    private HttpService.ShareHttpServer httpServer = null;

    /**
     * Posted to the UI thread because status handlers call it from the socket callback; a resId of
     * 0 clears the icon.
     */
    private void setPreviewImage(int resId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                previewImage.setImageResource(resId);
            }
        });
    }

    /**
     * On connect, stores the bound server and sets its files mode to true for any request code
     * other than 1100; capture and restorePlayback later flip the same flag directly.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            HttpService.ServiceBinder binder = (HttpService.ServiceBinder) service;
            httpServer = binder.getService().getServer();
            httpServer.setFilesMode(RequestCodeHolder.getInstance().getRequestCode() != 1100);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            httpServer = null;
        }
    };

    private void bindHttpService() {
        Intent intent = new Intent(this, HttpService.class);
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Under 1100 the item's own type picks the view; under 1101 and 1102 the page is always shown
     * as an image; other codes leave the views as laid out.
     */
    private void showCurrentMedia() {
        switch (RequestCodeHolder.getInstance().getRequestCode()) {
            case 1100:
                showMediaByType(mediaItems.get(currentIndex).getMediaType());
                break;
            case 1101:
            case 1102:
                showImageView();
                break;
            default:
                break;
        }
    }

    /**
     * Type 3 starts with the no-preview text and is only switched to the named document view by a
     * later "play" status.
     */
    private void showMediaByType(int targetType) {
        switch (targetType) {
            case 1:
                Logger.d("type image");
                showImageView();
                break;
            case 2:
                Logger.d("type video");
                showVideoView();
                break;
            case 3:
                Logger.d("type doc");
                showDocumentView(false);
                break;
            default:
                break;
        }
    }

    private void setCaptureEnabled(boolean enabled) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                captureButton.setEnabled(enabled);
            }
        });
    }

    /**
     * The alpha follows the requested state alone, but the button is only clickable when the host
     * also reports screenshot support; for example, enabled true without support gives a fully
     * opaque yet disabled button.
     */
    private void setSaveVideoEnabled(boolean enabled) {
        boolean isControl = ConnectionManager.getInstance().getHostInfo().getIsSupportScreenshot();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Logger.d("enable: " + enabled);
                if (enabled) {
                    videoSaveButton.setAlpha(1.0f);
                } else {
                    videoSaveButton.setAlpha(0.3f);
                }
                videoSaveButton.setEnabled(enabled && isControl);
            }
        });
    }

    /**
     * Falls back to index 0, also written back to the holder, when the stored index is past the
     * end; for example, index 4 with three items becomes 0. mediaType is then taken from the
     * chosen item.
     */
    private void loadPlaybackData() {
        mediaItems = RequestCodeHolder.getInstance().getMediaItems();
        currentIndex = RequestCodeHolder.getInstance().getIndex();
        if (mediaItems == null || mediaItems.isEmpty() || currentIndex > mediaItems.size() - 1) {
            RequestCodeHolder.getInstance().setIndex(0);
            currentIndex = 0;
        }
        mediaType = mediaItems.get(currentIndex).getMediaType();
    }

    /**
     * Needs loadPlaybackData first, since the title comes from the current item's file name. The
     * right icon, which opens ControlActivity, is only wired for 1100 and 1101.
     */
    private void initShareController() {
        shareController = new ToolbarController(this);
        shareController.showTitleOnly(mediaItems.get(currentIndex).getFile().getName());
        shareController.setBackAction(true, this);

        switch (RequestCodeHolder.getInstance().getRequestCode()) {
            case 1100:
            case 1101:
                shareController.setRightIconAction(true, this);
                break;
            default:
                break;
        }
    }

    /**
     * The pager is set up before the other views are looked up. The save buttons start enabled
     * only if the host supports screenshots and the session state is NONE, and capture and video
     * save start disabled until a pause arrives.
     */
    private void initView() {
        viewPager = findViewById(R.id.media_view_pager);
        setupViewPager(mediaItems, currentIndex);
        previewImage = findViewById(R.id.btn_play_capture);
        previewImage.setOnClickListener(this);
        overlayView = findViewById(R.id.progress_bar);
        progressBar = findViewById(R.id.media_download_progress);
        typeIcon = findViewById(R.id.media_type_icon);
        descriptionText = findViewById(R.id.media_description);
        imageLayout = findViewById(R.id.media_image_layout);
        videoLayout = findViewById(R.id.media_video_layout);
        previewImage = findViewById(R.id.btn_play_capture);
        pageIndicator = findViewById(R.id.media_page_text);
        positionText = findViewById(R.id.media_position_text);
        durationText = findViewById(R.id.media_duration_text);
        seekBar = findViewById(R.id.media_seek_bar);
        // the seek bar works in percent of the media duration
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                if (durationMs == 0) {
                    return;
                }
                // For example, a duration of 200000 with progress 25 gives 50000, shown in the
                // position text while dragging.
                long seekPos = bar.getProgress() * durationMs / 100;
                setPositionText(ShareUtils.formatDuration(seekPos));
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
                seeking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                seeking = false;
                if (durationMs == 0) {
                    return;
                }
                // Sent only when the drag ends, so one drag produces one seek rather than one per
                // progress step.
                CastMessages.sendSeekMedia(bar.getProgress() * durationMs / 100);
            }
        });
        captureButton = findViewById(R.id.iv_video_capture);
        captureButton.setOnClickListener(this);
        setCaptureEnabled(false);
        photoSaveButton = findViewById(R.id.iv_photo_save_capture);
        photoSaveButton.setOnClickListener(this);
        photoSaveButton.setEnabled(ConnectionManager.getInstance().getHostInfo().getIsSupportScreenshot());
        videoSaveButton = findViewById(R.id.iv_video_save_capture);
        videoSaveButton.setOnClickListener(this);
        videoSaveButton.setEnabled(ConnectionManager.getInstance().getHostInfo().getIsSupportScreenshot());
        updateSaveButtons(AppConfig.getInstance().getState().equals(AppConfig.SessionState.NONE));
        setSaveVideoEnabled(false);
        findViewById(R.id.iv_annotation).setOnClickListener(this);
    }

    /**
     * Used for both "pause" and "complete": the button shows play, and capture and video save
     * become usable, since a frame can now be taken at the stored position. For example, timeMs
     * 5000 stores 5000000.
     */
    private void handlePaused(PlaybackStatus playbackStatus) {
        playbackState = 1001;
        positionMs = playbackStatus.getTimeMs() * 1000L;

        setPreviewImage(R.drawable.selector_btn_play2);
        setCaptureEnabled(true);
        setSaveVideoEnabled(true);
    }

    /**
     * Records the duration that the seek bar and time updates scale against, and disables capture
     * and video save while playing.
     */
    private void handlePlaying(PlaybackStatus playbackStatus) {
        playbackState = 1000;
        durationMs = playbackStatus.getDuration();

        setDurationText(ShareUtils.formatDuration(durationMs));
        setPreviewImage(R.drawable.selector_btn_pause2);
        setCaptureEnabled(false);
        setSaveVideoEnabled(false);
    }

    /**
     * CastMessages decides whether the message concerns it; cancel and close dismiss the current
     * dialog, while approve and deny do nothing here.
     */
    private void showCastDialogView(String str_data) {
        CastMessages.receiveCastAction(this, str_data, new CastMessages.CastActionListener() {

            @Override
            public void onCancel() {
                Logger.d("cast cancel");
                DialogHelper.dismissDialog();
            }

            @Override
            public void onApprove() {
            }

            @Override
            public void onDeny() {
            }

            @Override
            public void onClose() {
                Logger.d("cast close");
                DialogHelper.dismissDialog();
            }

        });
    }

    private void showCastRequest(String str_data) {
        CastMessages.receiveCastRequestDialog(this, str_data);
    }

    /**
     * Approve and abandon return early under request code 1102; otherwise they refresh the host
     * icon on the UI thread, and abandon also dismisses the dialog.
     */
    private void showHostRequestDialog(String str_data) {
        CastMessages.receiveHostAction(str_data, new CastMessages.HostActionListener() {

            @Override
            public void onCancel() {
                Logger.d("host cancel");
                DialogHelper.dismissDialog();
            }

            @Override
            public void onApprove() {
                if (RequestCodeHolder.getInstance().getRequestCode() == 1102) return;
                Logger.d("host approve");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        shareController.updateHostIcon();
                    }
                });
            }

            @Override
            public void onDeny() {
                Logger.d("host deny");
                DialogHelper.dismissDialog();
            }

            @Override
            public void onForbid(String str) {

            }

            @Override
            public void onAbandon() {
                if (RequestCodeHolder.getInstance().getRequestCode() == 1102) return;
                Logger.d("host abandon");

                DialogHelper.dismissDialog();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        shareController.updateHostIcon();
                    }
                });
            }

        });
    }

    /**
     * On approval this side stops being host, so the flag is cleared and the icon redrawn together
     * on the UI thread.
     */
    private void showHostSwitchDialog(String str_data) {
        CastMessages.showTransferRequest(this, str_data, new CastMessages.RequestApprovedListener() {

            @Override
            public void onApproved() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AppConfig.getInstance().setIsHost(false);
                        shareController.updateHostIcon();
                    }
                });

            }
        });
    }

    /**
     * This and the next two only feed the message to CastMessages with no listener, so nothing
     * here reacts to the result.
     */
    private void refreshClientConnection(String str_data) {
        CastMessages.receiveClientConnection(str_data, null);
    }

    private void refreshClientPermissions(String str_data) {
        CastMessages.receiveClientPermissionList(str_data, null);
    }

    private void refreshDevicePermission(String str_data) {
        CastMessages.receiveDevicePermission(str_data, null);
    }

    /**
     * One-based page text; for example, index 2 of five items gives "3/5".
     */
    private void updatePageText(ArrayList<ShareUtils.MediaItem> mediaItems, int position) {
        String pageText = String.format(Locale.getDefault(), "%d/%d", position + 1, mediaItems.size());
        pageIndicator.setText(pageText);
    }

    /**
     * Reads the current item's type on the UI thread and touches only the matching save button:
     * photo for type 1, video for type 2; other types change nothing. Enabling also needs host
     * screenshot support.
     */
    private void updateSaveButtons(boolean enable) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                boolean isControl = ConnectionManager.getInstance().getHostInfo().getIsSupportScreenshot();
                int mediaType = mediaItems.get(currentIndex).getMediaType();
                switch (mediaType) {
                    case 1:
                        Logger.d("type image");
                        photoSaveButton.setEnabled(enable && isControl);
                        break;
                    case 2:
                        Logger.d("type video: " + enable);
                        videoSaveButton.setEnabled(enable && isControl);
                        break;
                    default:
                        break;
                }
            }
        });
    }

    private void updateSeekProgress(int progress) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                seekBar.setProgress(progress);
            }
        });
    }

    private void setPositionText(String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                positionText.setText(msg);
            }
        });
    }

    private void setDurationText(String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                durationText.setText(msg);
            }
        });
    }

    /**
     * Builds a fresh adapter over the given list each time, so it serves both the original list
     * and the single captured frame.
     */
    private void setupViewPager(ArrayList<ShareUtils.MediaItem> mediaItems, int startPos) {
        pagerAdapter = new MediaPagerAdapter(this, mediaItems);

        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(startPos);
        // page changes are only followed while sharing media or a capture
        if (RequestCodeHolder.getInstance().getRequestCode() == 1100 ||
                RequestCodeHolder.getInstance().getRequestCode() == 1102) {
            viewPager.addOnPageChangeListener(pageChangeListener);
        } else {
            viewPager.removeOnPageChangeListener(pageChangeListener);
        }
    }

    /**
     * Toggles the overlay view, not the download progress bar.
     */
    private void setSpinnerVisible(boolean visible) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                overlayView.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * Clears the toolbar title and hides the overlay. With false the icon is hidden and the
     * no-preview string shown; with true the icon and display name are shown and the download bar
     * is hidden.
     */
    private void showDocumentView(boolean isFileExist) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                shareController.showTitleOnly("");
                setSpinnerVisible(false);
                if (!isFileExist) {
                    typeIcon.setVisibility(View.GONE);
                    descriptionText.setText(getString(R.string.no_preview));
                } else {
                    typeIcon.setVisibility(View.VISIBLE);
                    descriptionText.setText(mediaItems.get(currentIndex).getDisplayName());
                    progressBar.setVisibility(View.GONE);
                }
                descriptionText.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Hides the play button, the video layout, the document icon and text, and the download bar,
     * leaving only the image layout and page text.
     */
    private void showImageView() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                previewImage.setVisibility(View.GONE);
                imageLayout.setVisibility(View.VISIBLE);
                videoLayout.setVisibility(View.GONE);
                typeIcon.setVisibility(View.GONE);
                descriptionText.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                updatePageText(mediaItems, currentIndex);
            }
        });
    }

    /**
     * Shows the play button with no icon until a play or pause status sets one, and swaps to the
     * video layout.
     */
    private void showVideoView() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                previewImage.setVisibility(View.VISIBLE);
                setPreviewImage(0);
                imageLayout.setVisibility(View.GONE);
                videoLayout.setVisibility(View.VISIBLE);
                typeIcon.setVisibility(View.GONE);
                descriptionText.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                updatePageText(mediaItems, currentIndex);
            }
        });
    }

    /**
     * Pairs with bindHttpService in onCreate.
     */
    private void unbindHttpService() {
        unbindService(serviceConnection);
    }

    /**
     * Negative progress is ignored; the bar is made visible on the first non-negative value.
     */
    private void updateDownloadProgress(int progress) {
        if (progress < 0) return;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressBar.getVisibility() == View.GONE) {
                    progressBar.setVisibility(View.VISIBLE);
                }
                progressBar.setProgress(progress);
            }
        });
    }

    /**
     * Acts only on JSON with type, category and errorCode keys and category "mediaPlaybackError":
     * it shows the exit notice on the UI thread and asks the remote to stop playback.
     */
    public void handlePlaybackError(String str_data) {
        if (CastMessages.hasAllKeys(str_data, "type", "category", "errorCode")) {
            Gson gson = new Gson();
            PlaybackError error = gson.fromJson(str_data, PlaybackError.class);
            if (error.getCategory().equals("mediaPlaybackError")) {
                Logger.d("mediaPlaybackError: " + str_data);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Logger.d("playback error: " + error);
                        DialogHelper.showExitShowMediaNotice(ShowMediaActivity.this);
                    }
                });
                CastMessages.sendStopMedia();
            }
        }
    }

    /**
     * Needs type, status and timeMs keys; statuses not listed below are ignored.
     */
    public void handlePlaybackStatus(String str_data) {
        if (CastMessages.hasAllKeys(str_data, "type", "status", "timeMs")) {
            Gson gson = new Gson();
            PlaybackStatus playbackStatus = gson.fromJson(str_data, PlaybackStatus.class);
            switch (playbackStatus.getStatus()) {
                case "play":
                    // A document reports "play" once it is ready, so it gets the document view
                    // with its name instead of playback state.
                    if (mediaType != 3) {
                        handlePlaying(playbackStatus);
                    } else {
                        showDocumentView(true);
                    }
                    setSpinnerVisible(false);
                    break;
                case "complete":
                    handlePaused(playbackStatus);
                    break;
                case "buffering":
                    // Shows the overlay and clears the play button icon while buffering.
                    setSpinnerVisible(true);
                    setPreviewImage(0);
                    break;
                case "pause":
                    handlePaused(playbackStatus);
                    break;
                case "prepare":
                    // Resets the seek bar to the start for the item being prepared.
                    updateSeekProgress(0);
                    break;
                case "download":
                    setSpinnerVisible(false);
                    updateDownloadProgress(playbackStatus.getProgress());
                    break;
            }
        }
    }

    /**
     * Converts the reported time into a percent, e.g. 30000 of 120000 gives 25. It is skipped
     * while dragging and before any duration is known.
     */
    public void handleTimeUpdate(String str_data) {
        if (seeking || durationMs == 0) return;
        if (CastMessages.hasAllKeys(str_data, "type", "timeMs")) {
            Gson gson = new Gson();
            PlaybackStatus playbackTime = gson.fromJson(str_data, PlaybackStatus.class);
            long pCurrentPos = playbackTime.getTimeMs();

            updateSeekProgress((int) ((pCurrentPos * 100) / durationMs));
            setPositionText(ShareUtils.formatDuration(pCurrentPos));
        }
    }

    /**
     * Reverts the capture flow: the request code goes back to 1100, files mode is turned off, the
     * pager is rebuilt over the field mediaItems, which still holds the original list, and the
     * remote gets that list with the stored position divided by 1000, e.g. 5000000 becomes 5000.
     */
    public void restorePlayback() {
        RequestCodeHolder.getInstance().setRequestCode(1100);
        if (httpServer != null) {
            httpServer.setFilesMode(false);
        }
        setupViewPager(mediaItems, currentIndex);
        showMediaByType(mediaItems.get(currentIndex).getMediaType());
        setCaptureEnabled(false);
        setSaveVideoEnabled(false);
        CastMessages.sendMediaList(mediaItems, currentIndex, (int) (positionMs / 1000));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The toolbar back button runs the same logic as the system back.
            case R.id.top_toobar_back_button:
                backPressedCallback.handleOnBackPressed();
                break;
            case R.id.rt_toobar_icon:
                Logger.d("host settings");
                startActivity(new Intent(this, ControlActivity.class));
                break;
            case R.id.iv_video_capture:
                Logger.d("iv_video_capture");
                // Code 1101 marks the capture state, so back and a lost heartbeat call
                // restorePlayback later.
                RequestCodeHolder.getInstance().setRequestCode(1101);
                if (httpServer != null) {
                    httpServer.setFilesMode(true);
                }
                // grab the frame at the paused position and share it as a single image
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                retriever.setDataSource(mediaItems.get(currentIndex).getFile().getAbsolutePath());
                final Bitmap frame = retriever.getFrameAtTime(positionMs);
                // The listener runs after the saved file is scanned; its uri supplies the id for
                // the new item.
                ShareUtils.saveBitmap(this, frame, new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        Logger.d("path: " + path + ", uri: " + uri);
                        CastMessages.sendStopMedia();
                        int uriId = ShareUtils.getIdFromUri(uri);
                        ShareUtils.MediaItem mediaItem = new ShareUtils.MediaItem(new File(path), 1, uriId, frame);
                        // This local list shadows the field, so the field keeps the original items
                        // for restorePlayback.
                        ArrayList<ShareUtils.MediaItem> mediaItems = new ArrayList<>();
                        mediaItems.add(mediaItem);

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setupViewPager(mediaItems, 0);
                                showMediaByType(1);
                            }
                        });
                        CastMessages.sendMediaList(mediaItems, 0, 0);
                    }
                });
                break;
            case R.id.iv_photo_save_capture:
            case R.id.iv_video_save_capture:
                Logger.d("photo/video save");
                // Marks a screenshot session as started and disables the current save button until
                // a screenshot_failed or screenshot_complete event enables it again.
                AppConfig.getInstance().setState(AppConfig.SessionState.START);
                updateSaveButtons(false);
                CastMessages.sendScreenshot(captureCount++);
                break;
            case R.id.btn_play_capture:
                switch (playbackState) {
                    case 1000:
                        Logger.d("pause video");
                        CastMessages.sendPauseMedia();
                        break;
                    case 1001:
                        Logger.d("resume video");
                        CastMessages.sendResumeMedia();
                        break;
                    default:
                        break;
                }
                break;

            case R.id.iv_annotation:
                Logger.d("iv_annotation");
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passes null, so no saved state is restored; the screen is always rebuilt from
        // RequestCodeHolder.
        super.onCreate(null);
        Logger.d("onCreate");
        // Only small screens are locked to portrait.
        if (!AppConfig.getInstance().isScreenLarge()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.activity_show_media);
        getOnBackPressedDispatcher().addCallback(this, backPressedCallback);
        // Order matters: data comes first because the toolbar and views read mediaItems and
        // currentIndex, and views come before showCurrentMedia, which posts updates to them.
        loadPlaybackData();
        initShareController();
        initView();
        showCurrentMedia();
        bindHttpService();
        // Starts the remote on the current item at position 0.
        CastMessages.sendMediaList(mediaItems, currentIndex, 0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.d("onDestroy");
        // Under 1102, leaving the screen also stops remote media.
        if (RequestCodeHolder.getInstance().getRequestCode() == 1102) {
            Logger.d("(camera) finish show media");
            CastMessages.sendStopMedia();
        }
        unbindHttpService();
    }

    /**
     * EventBus delivers these on the main thread, and only between onResume and onPause while
     * registered.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventMessage eventMessage) {
        switch (eventMessage.getName()) {
            case "no_heartbeat":
                Logger.d("ShowMedia, no heart beat");
                int reconnectType = AppConfig.getInstance().getReconnectType();
                MyApplication.getInstance().keepAlive = true;
                switch (RequestCodeHolder.getInstance().getRequestCode()) {
                    case 1100:
                        Logger.d("(none) finish show media");
                        break;
                    case 1101:
                        Logger.d("restore video");
                        restorePlayback();
                        break;
                    case 1102:
                        Logger.d("(camera) finish show media");
                        CastMessages.sendStopMedia();
                        break;
                    default:
                        break;
                }
                // A nonzero reconnect type also clears the pending transfer action and the
                // host-request notification before returning to search.
                if (reconnectType != 0) {
                    AppConfig.getInstance().setTransferAction(null);
                    NotificationHelper.getInstance(MyApplication.getContext()).cancelNotification(NotificationHelper.NotificationType.HOST_REQUEST);
                }
                MyApplication.getInstance().backToSearch();
                break;
            case "host_stop_call":
                // Sends stop, then runs the back logic for the current request code.
                CastMessages.sendStopMedia();
                backPressedCallback.handleOnBackPressed();
                Logger.d("media share finished ");
                break;
            case "screenshot_failed":
            case "screenshot_complete":
                // Either outcome enables the save button for the current type again.
                updateSaveButtons(true);
                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger.d("onPause");
        // Uses the same tag as onResume, so the matching callback is removed.
        SocketClient.getInstance().removeCallback(ShowMediaActivity.class.getSimpleName());
        eventBus.unregister(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.d("onResume");
        shareController.updateHostIcon();
        SocketClient.getInstance().addCallback(ShowMediaActivity.class.getSimpleName(), eventListener);
        // eventBus is only assigned here, so onPause relies on onResume having run.
        eventBus = EventBus.getDefault();
        eventBus.register(this);
    }

    /**
     * Needs type, mediaType and index keys and an index within the list. It moves to that page;
     * when the page listener is attached and the page actually changes, setCurrentItem then runs
     * onPageSelected too.
     */
    public void handleMediaAction(String str_data) {
        if (CastMessages.hasAllKeys(str_data, "type", "mediaType", "index")) {
            Gson gson = new Gson();
            MediaAction playbackSwipe = gson.fromJson(str_data, MediaAction.class);
            if (playbackSwipe == null || mediaItems == null
                    || playbackSwipe.getIndex() < 0 || playbackSwipe.getIndex() >= mediaItems.size()) {
                return;
            }
            currentIndex = playbackSwipe.getIndex();
            int mType = mediaItems.get(currentIndex).getMediaType();
            showMediaByType(mType);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    viewPager.setCurrentItem(currentIndex);
                }
            });
        }
    }

    /**
     * Stores the current request code as the last one, then acts by code: under 1100 a document
     * stops remote media and returns home before finishing, while other types just finish; 1101
     * restores playback and stays on screen; 1102 stops media and finishes; other codes do
     * nothing.
     */
    private final OnBackPressedCallback backPressedCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            AppConfig.getInstance().resetReconnect();
            RequestCodeHolder.getInstance().setLastRequestCode(RequestCodeHolder.getInstance().getRequestCode());
            switch (RequestCodeHolder.getInstance().getRequestCode()) {
                case 1100:
                    Logger.d("(none) finish show media, mItemType = %s", mediaType);
                    if (mediaType == 3) {
                        CastMessages.sendStopMedia();
                        MyApplication.getInstance().backToHome();
                        finish();
                    } else {
                        Logger.d("(none) finish show media");
                        finish();
                    }
                    break;
                case 1101:
                    Logger.d("restore video");
                    restorePlayback();
                    break;
                case 1102:
                    Logger.d("(camera) finish show media");
                    CastMessages.sendStopMedia();
                    finish();
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Only onMessage acts; connection events are ignored here.
     */
    private final SocketClient.ConnectionCallback eventListener = new SocketClient.ConnectionCallback() {

        @Override
        public void onConnect() {

        }

        @Override
        public void onDisconnect() {

        }

        @Override
        public void onReconnectGiveUp() {

        }

        @Override
        public void onReset() {

        }

        @Override
        public boolean onMessage(String str_data) {
            handlePlaybackError(str_data);
            handlePlaybackStatus(str_data);
            handleTimeUpdate(str_data);
            handleMediaAction(str_data);
            refreshClientConnection(str_data);
            refreshClientPermissions(str_data);
            refreshDevicePermission(str_data);
            showHostSwitchDialog(str_data);
            showHostRequestDialog(str_data);
            showCastRequest(str_data);
            showCastDialogView(str_data);
            return false;
        }
    };

    /**
     * Attached only under 1100 and 1102 by setupViewPager.
     */
    private final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageSelected(int position) {
            int mType = mediaItems.get(position).getMediaType();
            String item_uri = mediaItems.get(position).getTitle();
            // Capture, status and back act on the page shown.
            currentIndex = position;
            mediaType = mType;

            shareController.showTitleOnly(mediaItems.get(position).getFile().getName());
            showMediaByType(mType);
            switch (mType) {
                case 1:
                    CastMessages.sendPlayMedia("image", position, item_uri);
                    break;
                case 2:
                    CastMessages.sendPlayMedia("video", position, item_uri);
                    break;
                default:
                    break;

            }
            updatePageText(mediaItems, position);
            RequestCodeHolder.getInstance().setIndex(position);

        }

    };
}
