/*
 * Turns the home screen into a remote control for a connected host: a touchpad sends relative
 * mouse moves, taps and pinch zooms, two edge strips send scroll steps and move an on-screen
 * cursor, a seek bar sets volume, and buttons send key presses, open an app picker or record
 * audio. Outgoing messages go through CastMessages. Incoming socket messages reach
 * connectionListener, which is registered under a fixed key in onResume and removed in onPause,
 * and each message is handed to the volume, app-list, connection-result and cast-request handlers.
 * The host-to-pad size ratio sets the pointer scale once the touchpad is laid out.
 */
package app.ui;

import com.brarovex.qshare.R;

import app.cast.CastMessages;
import app.cast.GestureListener;
import app.cast.ConnectionManager;
import app.cast.SocketClient;
import app.common.AudioRecorder;
import app.common.DialogHelper;
import app.common.SeekBarDebouncer;
import app.common.ShareUtils;
import app.common.ToastUtil;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.brarovex.qshare.bean.peer.HostInfo;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;

import org.json.JSONArray;

import logging.Logger;

public class SmartControlHomeFragment extends Fragment implements View.OnClickListener {

    /**
     * Running pinch factor for the current gesture: multiplied by each step's factor, held to
     * 0.1..10, and reset to 1 when the pinch ends.
     */
    private float zoomScale = 1.0f;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * True until a pinch's first zoom message goes out, so that message is sent as "down" and
     * later ones as "move".
     */
    private boolean needsDownEvent = true;
    Vibrator vibrator;

    private ScaleGestureDetector scaleDetector;
    /**
     * Stays true for 100 ms after a pinch ends, until scaleResetTask clears it, so the lifting
     * fingers' events are not sent as mouse moves.
     */
    private boolean scaling;
    private final Runnable scaleResetTask = () -> scaling = false;

    private View rootView;
    private View touchPad;
    private ImageView horizontalPad, verticalPad, verticalCursor, horizontalCursor;
    private SeekBar seekBar;
    private ImageView volumeIcon;
    /**
     * Previous cursor coordinates, used as animation start points; hideCursors sets them to 0.
     */
    private float lastTouchX, lastTouchY;
    /**
     * Strip coordinate at the last sent scroll step; each step sends the distance from here and
     * then moves this point.
     */
    private float scrollStartX, scrollStartY;
    /**
     * Screen-space bottom of the vertical strip and right edge of the horizontal strip, refreshed
     * by updateTrackBounds before each cursor move.
     */
    private float verticalPadBottom, horizontalPadRight;
    /**
     * Shared by both strips and the touchpad, so a sent move on any of them holds back moves on
     * all of them for 100 ms.
     */
    private long lastScrollTime;
    /**
     * Set from the orientation in initView; in landscape the horizontal cursor is not shifted back
     * by half its width.
     */
    private boolean portrait = true;

    private ImageView mode4Button;
    private ImageView mode3Button;
    private ImageView mode2Button;
    private ImageView playButton;
    private ImageView mode1Button;
    private ImageView recordButton;
    private ImageView actionButton; //setting

    /**
     * Gets every touchpad event that passes the pinch check and passes its results to
     * onMouseEvent.
     */
    final GestureDetector gestureDetector = new GestureDetector(getActivity(), new GestureListener(
            false, this::onMouseEvent));

    /**
     * Set by action 2 from the gesture listener and cleared on touch up; while set, touchpad moves
     * go out as "move" instead of "hover".
     */
    private boolean dragging = false;

    /**
     * Entries shown in the app picker; rebuilt from CastMessages.getAppList in onResume and on
     * each app-list response.
     */
    private final ArrayList<ShareUtils.ShareInfo> playlist = new ArrayList<>();

    @Override
    @SuppressLint("NonConstantResourceId")
    public void onClick(View v) {
        // Every handled click vibrates for 100 ms first, including clicks on ids with no case
        // below.
        vibrator.vibrate(100);
        // The four mode buttons send key codes 1 to 4 matching their ids; the video and setting
        // buttons open dialogs on the UI thread.
        switch (v.getId()) {
           case R.id.btn_mode_1:
                CastMessages.sendKeyPress(1);
                break;
            case R.id.btn_mode_4:
               CastMessages.sendKeyPress(4);
                break;
             case R.id.btn_video:
                getActivity().runOnUiThread(this::playPlaylist);
                break;
             case R.id.mode_3:
                CastMessages.sendKeyPress(3);
                break;
             case R.id.mode_2:
                CastMessages.sendKeyPress(2);
                break;
            case R.id.setting:
                getActivity().runOnUiThread(this::openSettings);
                break;
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // initView must run first because the volume, vibrator and button setup below use the
        // views it finds.
        rootView = inflater.inflate(R.layout.fragment_home, container, false);
        initView();
        initScaleDetector();
        bindListeners();
        int volume = ConnectionManager.getInstance().getAudioVolume();
        seekBar.setProgress(volume);

        vibrator = (Vibrator) this.getActivity().getApplication().getSystemService(Context.VIBRATOR_SERVICE);
        updateVolumeIconAsync(volume);
        // Buttons start enabled or dimmed from the connection's flags, by position: record from
        // isAudioAssistant, play from isSupportAllApps, mode 1 from isSupportRecentTask.
        updateButtons(ConnectionManager.getInstance().isAudioAssistant(), ConnectionManager.getInstance().isSupportAllApps(),
                ConnectionManager.getInstance().isSupportRecentTask());


        return rootView;
    }

    private void initView() {
        touchPad = rootView.findViewById(R.id.view_touch_pad);
        horizontalPad = rootView.findViewById(R.id.iv_homepage_horizontal);
        verticalPad = rootView.findViewById(R.id.iv_homepage_vertical);
        verticalCursor = rootView.findViewById(R.id.iv_homepage_vertical_cursor);
        horizontalCursor = rootView.findViewById(R.id.iv_homepage_horizontal_cursor);
        seekBar = rootView.findViewById(R.id.sb_volume);
        volumeIcon = rootView.findViewById(R.id.iv_volume_state);
        mode4Button = rootView.findViewById(R.id.btn_mode_4);
        mode3Button = rootView.findViewById(R.id.mode_3);
        mode2Button = rootView.findViewById(R.id.mode_2);
        playButton = rootView.findViewById(R.id.btn_video);
        mode1Button = rootView.findViewById(R.id.btn_mode_1);
        recordButton = rootView.findViewById(R.id.btn_record);
        actionButton = rootView.findViewById(R.id.setting);

        // Posted so the ratio is computed after layout, when the touchpad has its real width and
        // height.
        touchPad.post(this::updateZoomRatio);

        int currentOrientation = getResources().getConfiguration().orientation;
        portrait = currentOrientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * Stores the host screen diagonal divided by the touchpad diagonal, rounded half-up to two
     * decimals, as the pointer scale. Example: a 1920x1080 host has a diagonal of about 2202.9, a
     * 1000x600 pad about 1166.2; the ratio of about 1.889 is stored as 1.89, so a 10 px finger
     * move becomes roughly 19 host pixels.
     */
    private void updateZoomRatio() {
        HostInfo hostInfo = ConnectionManager.getInstance().getHostInfo();

        int desktopWidth = hostInfo.getScreenWidth();
        int desktopHeight = hostInfo.getScreenHeight();
        double desktopDiagonal = Math.sqrt(desktopWidth * desktopWidth + desktopHeight * desktopHeight);

        int trackpadWidth = touchPad.getWidth();
        int trackpadHeight = touchPad.getHeight();
        double trackpadDiagonal = Math.sqrt(trackpadWidth * trackpadWidth + trackpadHeight * trackpadHeight);

        // 计算比例
        double ratio = desktopDiagonal / trackpadDiagonal;
        BigDecimal decimal = new BigDecimal(ratio).setScale(2, RoundingMode.HALF_UP);
        ConnectionManager.getInstance().setScale(decimal.floatValue());
    }

    /**
     * Zero duration makes the cursor jump straight to the end values instead of sliding.
     */
    private void playAnimators(ObjectAnimator animatorFirst, ObjectAnimator animatorSecond) {
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(animatorFirst, animatorSecond);
        animatorSet.setDuration(0);
        animatorSet.start();
    }

    /**
     * One array is reused: it is filled with the vertical strip's screen position to get its
     * bottom, then with the horizontal strip's to get its right edge.
     */
    private void updateTrackBounds() {
        int[] positions = {0, 0};

        verticalPad.getLocationOnScreen(positions);
        verticalPadBottom = positions[1] + verticalPad.getHeight();

        horizontalPad.getLocationOnScreen(positions);
        horizontalPadRight = positions[0] + horizontalPad.getWidth();
    }

    private void initScaleDetector() {

        ScaleGestureDetector.SimpleOnScaleGestureListener onScaleGestureListener =
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(@NonNull ScaleGestureDetector detector) {
                // The factor builds up over the pinch; e.g. steps of 1.1 then 1.2 give 1.32. When
                // the product is exactly 1, nothing is sent.
                zoomScale *= detector.getScaleFactor();
                Logger.d("scaleFactor: %s", String.valueOf(zoomScale));
                if (zoomScale == 1f) {
                    return true;
                }
                // The clamped value is both sent and kept, so later steps build on the limit
                // rather than on the raw product.
                zoomScale = Math.max(0.1f, Math.min(zoomScale, 10.0f));

                if (needsDownEvent) {
                    CastMessages.sendZoom("down", zoomScale);
                    needsDownEvent = false;
                } else {
                    CastMessages.sendZoom("move", zoomScale);
                }
                return true;
            }

            @Override
            public boolean onScaleBegin(@NonNull ScaleGestureDetector detector) {
                scaling = true;
                return super.onScaleBegin(detector);
            }

            @Override
            public void onScaleEnd(@NonNull ScaleGestureDetector detector) {
                // Sends the final factor as "up", then resets so the next pinch starts at 1 with a
                // "down"; the delayed task keeps scaling true for another 100 ms.
                CastMessages.sendZoom("up", zoomScale);
                zoomScale = 1.0f;
                needsDownEvent = true;
                mainHandler.postDelayed(scaleResetTask, 100L);
                super.onScaleEnd(detector);
            }
        };
        scaleDetector = new ScaleGestureDetector(requireContext(), onScaleGestureListener);
    }

    // action codes as reported by GestureListener
    private void onMouseEvent(int action, float x, float y) {
        // Code 2 starts a drag: it sets dragging, sends a zero move and then a down, and vibrates.
        // Code 4 sends an up at 1,1 only while dragging; other codes are ignored.
        switch (action) {
            case 2:
                dragging = true;
                CastMessages.sendTouch("move", "mouse", 0, 0);
                vibrator.vibrate(100);
                if (dragging) {
                    CastMessages.sendTouch("down", "mouse", 0, 0);
                }
                break;
            case 4:
                if (dragging) {
                    CastMessages.sendTouch("up", "mouse", 1, 1);
                }
                break;
        }
    }

    /**
     * Asks the host to start the chosen entry by name, class and package, then closes the picker
     * on the UI thread.
     */
    private void onPlaylistItemClick(ArrayList<ShareUtils.ShareInfo> list, int position) {
        CastMessages.sendStartApp(list.get(position).getAppName(),
                list.get(position).getClassName(),
                list.get(position).getPackageName());
        getActivity().runOnUiThread(DialogHelper::dismissDialog);
    }

    private final PhotoListAdapter.ItemClickListener itemClickListener =
            (list, position) -> this.onPlaylistItemClick(list, position);

    private void playPlaylist() {
        // With an empty list the tap does nothing beyond the vibration.
        if (playlist.size() > 0) {
            DialogHelper.showGridPickerDialog(getActivity(), playlist, itemClickListener);
        }
    }

    private void openSettings() {
        DialogHelper.showNameInputDialog(getActivity());
    }

     // cast functionality

    private final SocketClient.ConnectionCallback connectionListener = new SocketClient.ConnectionCallback() {
        @Override
        public void onReset() {
            Logger.d("onConnectFailed");
        }

        @Override
        public void onDisconnect() {}

        @Override
        public void onConnect() {
            Logger.d("onConnected");
        }

        @Override
        public void onReconnectGiveUp() {}

        @Override
        public boolean onMessage(String message) {
            // Every message goes to all four handlers in turn; CastMessages decides which of them,
            // if any, the message matches.
            loadVolume(message);
            loadPlaylist(message);
            checkConnection(message);
            showCastRequestDialog(message);
            return false;
        }
    };

    private void onPlaylistLoaded(JSONArray array) {
        // Clears the list before refilling it, so repeated responses do not add duplicate entries.
        playlist.clear();
        playlist.addAll(CastMessages.getAppList());
    }

    private void applyVolume(int volume) {
        // The listener set in bindListeners sends the volume to the host only when fromUser is
        // true.
        seekBar.setProgress(volume);
        updateVolumeIconAsync(volume);
    }

    private void onDisconnected() {
        DialogHelper.showRetryNotice(getActivity());
    }

    /**
     * Acts only on a false result: it asks for the app list again and shows the retry notice on
     * the UI thread.
     */
    private void onConnectionChanged(boolean connected) {
        if (!connected) {
            CastMessages.sendAllAppsRequest();
            getActivity().runOnUiThread(this::onDisconnected);
        }
    }

    private boolean onHorizontalTouch(View v, MotionEvent event) {
        // These hold the touch point in the strip's own coordinates, cut to
        // int.
        int touchX = (int) (event.getX());
        int touchY = (int) (event.getY());

        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Down only records the start point; no scroll is sent.
                scrollStartX = touchX;
                break;
            case MotionEvent.ACTION_MOVE:
                long tempScrollTime = System.currentTimeMillis();

                // Moves within 100 ms of the last sent step are dropped without moving the start
                // point, so the next sent step carries the whole distance. Example: start 50, a
                // dropped move at 60 and a sent move at 80 give a scroll of 30.
                if (tempScrollTime - lastScrollTime < 100L) {
                    return true;
                }

                moveCursor((int) event.getX(), 0);
                CastMessages.sendTouch("scroll", "mouse", (int) (touchX - scrollStartX), 0);
                scrollStartX = touchX;
                lastScrollTime = tempScrollTime;
                break;
            case MotionEvent.ACTION_UP:
                // Hides both cursors and zeroes the saved cursor coordinates before the lines
                // below set them again.
                hideCursors();
                break;
        }
        // These run after every event, including up, and overwrite the values moveCursor just
        // stored with the strip coordinates.
        lastTouchX = touchX;
        lastTouchY = touchY;
        return true;
    }

    /**
     * Uses the same scheme as the horizontal strip on the y axis: the distance from the y of the
     * last sent step goes out as a vertical scroll; e.g. start 200 and a sent move at 170 give
     * -30.
     */
    private boolean onVerticalTouch(View v, MotionEvent event) {
        int touchX = (int) (event.getX());
        int touchY = (int) (event.getY());

        int action = event.getAction();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                scrollStartY = touchY;
                break;
            case MotionEvent.ACTION_MOVE:
                long tempScrollTime = System.currentTimeMillis();

                if (tempScrollTime - lastScrollTime < 100L) {
                    return true;
                }

                int distance = (int) (touchY - scrollStartY);

                moveCursor(0, (int) event.getY());
                CastMessages.sendTouch("scroll", "mouse", 0, distance);
                scrollStartY = touchY;
                lastScrollTime = tempScrollTime;
                break;
            case MotionEvent.ACTION_UP:
                hideCursors();
                break;
        }
        lastTouchX = touchX;
        lastTouchY = touchY;
        return true;
    }

    /**
     * Press time of the current touch and the last sent scaled position, used to work out move
     * deltas.
     */
    private long pressTime;
    private int lastX;
    private int lastY;
    private boolean onTouchpadEvent(View v, MotionEvent event) {
        // Only two-finger events reach the scale detector; while a pinch is in progress nothing
        // else is handled.
        if (event.getPointerCount() == 2) {
            scaleDetector.onTouchEvent(event);
        }

        if(scaleDetector.isInProgress()) {
            return true;
        }

        gestureDetector.onTouchEvent(event);
        float scale = ConnectionManager.getInstance().getScale();

        // Positions are multiplied by the host/pad ratio and cut to int, so deltas are in host
        // pixels.
        int touchX = (int) (event.getX() * scale);
        int touchY = (int) (event.getY() * scale);

        // Drops events during the 100 ms after a pinch, though the gesture detector has already
        // seen them.
        if (scaling) {
            return true;
        }
        int action = event.getAction();


        switch (action) {
            case MotionEvent.ACTION_DOWN:
                pressTime = System.currentTimeMillis();
                // Each touch starts with a mouse down at 0,0 and sets the reference point for
                // moves.
                CastMessages.sendTouch("down", "mouse", 0, 0);
                lastX = touchX;
                lastY = touchY;
                break;
            case MotionEvent.ACTION_MOVE:
                long tempScrollTime = System.currentTimeMillis();

                // A throttled move breaks out without updating lastX/lastY, so the next sent delta
                // covers the skipped motion.
                if (tempScrollTime - lastScrollTime < 100L) {
                    break;
                }

                int changeX = touchX - lastX;
                int changeY = touchY - lastY;

                // A zero delta on either axis goes out as 1; e.g. a purely vertical move of 0,12
                // is sent as 1,12.
                if (changeX == 0) {
                    changeX = 1;
                }

                if (changeY == 0) {
                    changeY = 1;
                }

                String state = dragging ? "move" : "hover";
                CastMessages.sendTouch(state, "mouse", changeX, changeY);

                lastX = touchX;
                lastY = touchY;
                lastScrollTime = tempScrollTime;
                break;
            case MotionEvent.ACTION_UP:
                long now = System.currentTimeMillis();
                long downTime = now - pressTime;
                // A press shorter than 300 ms sends up with 0,0; a longer one sends 1,1.
                CastMessages.sendTouch("up", "mouse",
                        downTime < 300L ? 0 : 1,  downTime < 300L ? 0 : 1);
                lastX = 0;
                lastY = 0;
                dragging = false;
                break;
        }

        return true;
    }

    private boolean onRecordTouch(View v, MotionEvent event) {
        // Only reacts while the button is clickable, which updateButtons ties to the first flag.
        // Press starts recording. Release calls stopRecord and convertPcmToWav, has the media
        // scanner index the WAV file in the public Downloads folder, and sends the URI it reports
        // to the host from the scan callback.
        if (recordButton.isClickable()) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                ToastUtil.showToast(getContext(), getString(R.string.ctrl_recorder), Toast.LENGTH_SHORT);
                AudioRecorder.getInstance(getContext()).startRecord();
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                AudioRecorder.getInstance(getContext()).stopRecord();
                AudioRecorder.getInstance(getContext()).convertPcmToWav();

                File wavFile = new File(Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/saffi.wav");

                MediaScannerConnection.scanFile(getContext(), new String[]{
                        wavFile.getAbsolutePath()
                }, null, (path, uri) -> {
                    CastMessages.sendAudioFile(uri);
                });
            }
        }
        return true;
    }

    private void updateVolumeIcon(int progress) {
        // Zero shows the muted icon; any other value shows the volume-up icon.
        if (progress == 0) {
            volumeIcon.setImageResource(R.mipmap.ic_volume_off);
        } else {
            volumeIcon.setImageResource(R.mipmap.ic_volume_up);
        }
    }

    /**
     * x == 0 moves the vertical cursor to y; any other x moves the horizontal cursor, but only
     * when y is 0.
     */
    private void moveCursor(int x, int y) {
        int cursorHalfHeight = verticalCursor.getHeight() / 2;
        int cursorHalfWidth = horizontalCursor.getWidth() / 2;

        updateTrackBounds();

        float updateX, updateY;
        ObjectAnimator animatorVertical, animatorHorizontal;

        // draw cursor of vertical area
        if (x == 0) {
            // y is clamped between 0 and the strip bottom minus half the cursor height, and the
            // cursor's top is set half a height above that so its centre is on the finger.
            // Example: bottom 900, half height 20 and y 950 give 880 and a top of 860.
            if (y > verticalPadBottom - cursorHalfHeight) {
                updateY = verticalPadBottom - cursorHalfHeight;
            } else updateY = Math.max(y, 0);
            verticalCursor.setVisibility(View.VISIBLE);//设置光标动画可见
            verticalCursor.bringToFront();
            animatorVertical = ObjectAnimator.ofFloat(verticalCursor, "x",
                    verticalPad.getX(), verticalPad.getX());
            animatorHorizontal = ObjectAnimator.ofFloat(verticalCursor, "y",
                    lastTouchY, updateY - cursorHalfHeight);//设置光标垂直动画之坐标
            lastTouchY = updateY;

        } else { //draw cursor of horizontal area
            if (y != 0) {
                return;
            }

            // x is clamped between 0 and the strip's right edge.
            if (x > horizontalPadRight) {
                updateX = horizontalPadRight;
            } else updateX = Math.max(x, 0);

            horizontalCursor.setVisibility(View.VISIBLE); // 设置光标动画可见
            horizontalCursor.bringToFront();
            animatorVertical = ObjectAnimator.ofFloat(horizontalCursor, "y",
                    horizontalPad.getY(), horizontalPad.getY());

            // adjust x axis position
            if (portrait) {
                animatorHorizontal = ObjectAnimator.ofFloat(horizontalCursor, "x",
                        lastTouchX, updateX - cursorHalfWidth);//设置光标水平动画之坐标
            } else {
                animatorHorizontal = ObjectAnimator.ofFloat(horizontalCursor, "x",
                        lastTouchX, updateX);//设置光标水平动画之坐标
            }
            lastTouchX = updateX;
        }
        playAnimators(animatorVertical, animatorHorizontal);
    }

    private void hideCursors() {
        // INVISIBLE keeps the cursors' space in the layout, so hiding them does not shift other
        // views.
        lastTouchX = 0.0f;
        lastTouchY = 0.0f;

        verticalCursor.setVisibility(View.INVISIBLE);
        horizontalCursor.setVisibility(View.INVISIBLE);
    }

    private void loadPlaylist(String message) {
        // Each of these helpers hands the message to a CastMessages handler together with a
        // callback from this fragment.
        CastMessages.receiveAllAppsResponse(message, this::onPlaylistLoaded);
    }

    private void loadVolume(String message) {
        CastMessages.receiveVolume(message, this::applyVolume);
    }

    private void showCastRequestDialog(String message) {
        CastMessages.receiveCastRequestDialog(getActivity(), message);
    }

    private void checkConnection(String message) {
        CastMessages.receiveActionResult(message, this::onConnectionChanged);
    }

    private void setEnabledState(View button, boolean enabled) {
        // Disabled buttons stay visible at 30% opacity and stop taking clicks; the record touch
        // handler also checks isClickable.
        button.setClickable(enabled);
        button.setAlpha(enabled ? 1.0f : 0.3f);
    }

    private void updateButtons(boolean broadcasting, boolean discoverable, boolean locked) {
        // The parameters are positional: the first gates record, the second play, the third mode
        // 1.
        setEnabledState(recordButton, broadcasting);
        setEnabledState(playButton, discoverable);
        setEnabledState(mode1Button, locked);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void bindListeners() {
        horizontalPad.setOnTouchListener(this::onHorizontalTouch);
        verticalPad.setOnTouchListener(this::onVerticalTouch);
        touchPad.setOnTouchListener(this::onTouchpadEvent);
        // Changes arrive through SeekBarDebouncer's delayed callback; each one is stored in
        // ConnectionManager and updates the icon, but only user changes are sent to the host.
        seekBar.setOnSeekBarChangeListener(new SeekBarDebouncer() {
            @Override
            protected void onDelayedProgressChanged(@NonNull SeekBar seekBar, int progress, boolean fromUser) {
                Logger.d("progress = " + progress + ", fromUser = " + fromUser);
                ConnectionManager.getInstance().setAudioVolume(progress);
                updateVolumeIconAsync(progress);
                if (fromUser) {
                    CastMessages.sendVolume(progress);
                }
            }
        });
        mode4Button.setOnClickListener(this);
        mode3Button.setOnClickListener(this);
        mode2Button.setOnClickListener(this);
        playButton.setOnClickListener(this);
        mode1Button.setOnClickListener(this);
        actionButton.setOnClickListener(this);
        // Record uses a touch listener rather than onClick because it needs both press and
        // release.
        recordButton.setOnTouchListener(this::onRecordTouch);
    }

    private void updateVolumeIconAsync(int progress) {
        // runOnUiThread runs the update at once when already on the UI thread and posts it
        // otherwise.
        getActivity().runOnUiThread(() -> updateVolumeIcon(progress));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Uses the same key as onResume, so messages are handled only while the fragment is
        // resumed.
        SocketClient.getInstance().removeCallback("SmartControlHomeFragment");
    }

    @Override
    public void onResume() {
        super.onResume();
        SocketClient.getInstance().addCallback("SmartControlHomeFragment", connectionListener);
        // Asks the host for the list and meanwhile fills the picker from what CastMessages already
        // holds; a later response replaces it through onPlaylistLoaded.
        CastMessages.sendAllAppsRequest();
        playlist.clear();
        playlist.addAll(CastMessages.getAppList());
    }
}
