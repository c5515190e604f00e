/*
 * Streams the device camera over RTSP and asks the remote peer, over SocketClient, to play that
 * stream. When the preview surface is created the streamer is prepared and configured, streaming
 * starts on camera "0" with renderer rotation chosen from the current orientation, and 500 ms
 * later a startCallRtsp message with the server endpoint is sent. Orientation changes send a
 * rotation message to the peer and update the local renderer. Destroying the surface stops
 * recording and streaming; destroying the fragment sends stopCallRtsp and shows the host toolbar
 * again. The ToolbarController must be supplied through newInstance, since onCreate and onDestroy
 * use it.
 */
package app.media;

import app.rtsp.RtspStreamer;

import app.cast.SocketClient;
import app.cast.ToolbarController;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.ui.binding.CameraPreviewBinding;

import com.brarovex.qshare.R;
import com.brarovex.qshare.bean.cast.CastParameter;
import com.brarovex.qshare.bean.cast.CastRtsp;
import com.google.gson.Gson;

import app.connection.ConnectionCallback;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import logging.Logger;

public class RtspCastFragment
        extends Fragment
        implements View.OnClickListener, ConnectionCallback, SurfaceHolder.Callback {
    /**
     * Set only by newInstance and used in onCreate and onDestroy.
     */
    private ToolbarController castController;
    /**
     * Timestamp name built in onCreate and cleared after a recording is stopped; it only appears
     * in the log.
     */
    private String fileName = "";
    private RtspStreamer streamer;
    private CameraPreviewBinding binding;
    private File outputFile;

    /**
     * Runs on the UI thread, posted from onConnectionFailed, and stops the stream after showing
     * the toast.
     */
    private void showConnectionError(String msg, androidx.fragment.app.FragmentActivity activity) {
        Toast.makeText(activity, String.format("Connection failed. %s", msg), Toast.LENGTH_SHORT).show();
        this.streamer.stopStream();
    }

    private boolean isLandscape() {
        return this.binding.previewView.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Size matches configureVideo, rotation the current orientation's as in
     * onConfigurationChanged. Sent 500 ms after the surface is created.
     */
    private void startRtspCall() {
        CastRtsp rtsp = new CastRtsp();
        rtsp.setType("startCallRtsp");
        rtsp.setUri(this.streamer.getServer().getEndpoint());
        rtsp.setCaptureWidth(1280);
        rtsp.setCaptureHeight(720);
        rtsp.setRotation(isLandscape() ? 0 : 90);
        SocketClient.getInstance().sendAsync(new Gson().toJson(rtsp));
    }

    public static RtspCastFragment newInstance(ToolbarController controller) {
        RtspCastFragment fragment =  new RtspCastFragment();
        fragment.castController = controller;
        return fragment;
    }

    private void startStream() {
        this.streamer.prepare();
        this.streamer.configureVideo(1280, 720, 20, 8000000, 0x14, 0);
    }

    private void sendRotation(int angle) {
        CastParameter param = new CastParameter();
        param.setRotation(angle);
        SocketClient.getInstance().sendAsync(new Gson().toJson(param));
    }

    private void scheduleRtspCall() {
        // new Handler() posts to the looper of the thread that calls this method.
        new Handler().postDelayed(this::startRtspCall, 500);
    }

    private void onStreamStarted() {
        // Any stream already running is stopped first, so a recreated surface starts a fresh
        // stream rather than a second one.
        this.stopStream();
        this.streamer.startStream();
        this.streamer.selectCamera("0");
        // Same renderer values as the current orientation's case in onConfigurationChanged.
        this.streamer.getRenderer().setRotation(isLandscape() ? 0x10E : 0);
        this.streamer.getRenderer().setStreamRotation(isLandscape() ? 0 : 0x10E);
        // Shows the same endpoint the peer is told to open.
        this.binding.captionText.setText(this.streamer.getServer().getEndpoint());
        Logger.info("start rtsp camera stream");
    }

    private void stopRtspCall() {
        CastRtsp rtsp = new CastRtsp();
        rtsp.setType("stopCallRtsp");
        rtsp.setUri(this.streamer.getServer().getEndpoint());
        SocketClient.getInstance().sendAsync(new Gson().toJson(rtsp));
    }

    private void stopStream() {
        // Checks isStreaming first, so calling this with nothing running only logs.
        if (this.streamer.isStreaming()) {
            this.streamer.stopStream();
        }
        Logger.info("stop rtsp camera stream");
    }

    @Override
    public void onConnectionFailed(String reason) {
        // The activity is captured once so the posted toast uses the same non-null reference.
        androidx.fragment.app.FragmentActivity activity = this.getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(() -> this.showConnectionError(reason, activity));
        Logger.d("Connection failed. %s", reason);
    }

    @Override
    public void onNewBitrate(long bitrate) {
        Logger.d("onNewBitrateRtsp = %d", bitrate);
    }

    @Override
    public void onClick(View v) {
        // Only the back icon is wired to this listener in onCreateView.
        if (v.getId() == R.id.back_icon) {
            this.getParentFragmentManager().popBackStack();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Each orientation pairs a rotation for the peer with the local renderer settings. 0x5A
        // equals the 90 announced in startRtspCall for portrait. Other orientation values change nothing.
        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                Logger.d("in portrait");
                this.sendRotation(0x5A);
                this.streamer.getRenderer().setRotation(0);
                this.streamer.getRenderer().setStreamRotation(0x10E);
                break;

            case Configuration.ORIENTATION_LANDSCAPE:
                Logger.d("in landscape");
                this.sendRotation(0);
                this.streamer.getRenderer().setRotation(0x10E);
                this.streamer.getRenderer().setStreamRotation(0);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hides the host toolbar for the life of this fragment; onDestroy shows it again.
        this.castController.setToolbarVisibility(View.GONE);
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        this.fileName = formatter.format(new Date());
        // outputFile names a folder under the public Movies directory and is used only in the log
        // line after a recording.
        this.outputFile = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        this.outputFile = new File(this.outputFile.getAbsolutePath()+"/RootEncoder");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.binding = CameraPreviewBinding.inflate(inflater);
        this.binding.backIcon.setOnClickListener(this);
        // The streamer draws into previewView and reports connection events back to this fragment.
        this.streamer = new RtspStreamer(this.binding.previewView, this, 0x8DA);
        // Streaming begins only once the surface exists, through surfaceCreated.
        this.binding.previewView.getHolder().addCallback(this);
        return this.binding.controlsLayout;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.castController.setToolbarVisibility(View.VISIBLE);
        // Sent with the same endpoint as the start message.
        this.stopRtspCall();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Order matters: configure, then start streaming, then schedule the call, so the peer is
        // told to connect only after streaming has started.
        this.startStream();
        this.onStreamStarted();
        this.scheduleRtspCall();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Each state is checked before stopping, so a surface lost while idle stops nothing.
        if (this.streamer.isRecording()) {
            this.streamer.stopRecord();
            Logger.d("file " + this.fileName + ".mp4 saved in " + this.outputFile.getAbsolutePath());
            this.fileName = "";
        }
        if (this.streamer.isStreaming()) {
            this.streamer.stopStream();
        }
    }
}
