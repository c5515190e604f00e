/*
 * Scans with the legacy Camera API onto a full-screen SurfaceView. The camera exists only between
 * onResume and onPause. Both the permission request from onCreate and the surface callbacks are
 * met there, whichever comes first. Each preview frame goes to onPreviewFrame, which decodes it as
 * it arrives and ends the activity on the first code that decrypts.
 */
package com.brarovex.qshare.client.search;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;

import app.common.CryptoUtil;
import logging.Logger;

/**
 * QR code scanner. It reads the camera's preview frames with ZXing until one holds a receiver's
 * code: the app's own link with the PAYLOAD as its host (the link MainActivity takes), or the bare
 * PAYLOAD, sealed with CryptoUtil. It then hands back RESULT_OK with the extra "qrcode_data", the
 * Wi-Fi record JSON. Other codes are passed over.
 * Without the camera permission it asks for it; refused, it hands back RESULT_CANCELED.
 */
public class QRCodeScanActivity extends AppCompatActivity implements Camera.PreviewCallback, SurfaceHolder.Callback {
    /**
     * Registered as a field so that it exists before the activity starts, which
     * registerForActivityResult requires.
     */
    private final ActivityResultLauncher<String> permissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(), this::onPermissionResult);
    /**
     * One reader serves every frame and is reset after each try.
     */
    private final QRCodeReader reader = new QRCodeReader();
    private SurfaceView preview;
    private Camera camera;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preview = new SurfaceView(this);
        preview.getHolder().addCallback(this);
        setContentView(preview);
        if (!hasCameraPermission()) {
            permissionLauncher.launch(Manifest.permission.CAMERA);
        }
    }

    private boolean hasCameraPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * A grant opens the camera in the onResume that follows the permission dialog.
     */
    private void onPermissionResult(boolean granted) {
        if (!granted) {
            Logger.w("camera permission denied, scan cancelled");
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Skips the camera while the permission is pending or refused, and after a failure or a
        // found code has already called finish.
        if (!hasCameraPermission() || isFinishing()) {
            return;
        }
        try {
            // Camera.open gives null when there is no back-facing camera. The call on it then
            // throws and lands in the catch below.
            camera = Camera.open();
            camera.setPreviewCallback(this);
            Surface surface = preview.getHolder().getSurface();
            // On the first resume the surface may not exist yet.
            if (surface != null && surface.isValid()) {
                camera.setPreviewDisplay(preview.getHolder());
            }
            // A preview started before its surface exists takes the surface once, in surfaceCreated.
            camera.startPreview();
        } catch (RuntimeException | IOException e) {
            Logger.e("can not open the camera: %s", e.getMessage());
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (camera != null) {
            // The callback is cleared before release, so no frame reaches onPreviewFrame for a
            // released camera.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            // null makes a later surfaceCreated skip until onResume opens a new camera.
            camera = null;
        }
    }

    @Override
    public void surfaceCreated(@NonNull SurfaceHolder holder) {
        // A surface created while no camera is open is attached by the next onResume instead.
        if (camera == null) {
            return;
        }
        try {
            camera.setPreviewDisplay(holder);
        } catch (IOException e) {
            Logger.e("no preview display: %s", e.getMessage());
        }
    }

    @Override
    public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
    }

    /**
     * Frames come in the camera's default NV21 format, whose first width * height bytes are the
     * luminance that the reader needs.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Frames can still arrive between finish and onPause; this check keeps the result from
        // being set twice.
        if (isFinishing()) {
            return;
        }
        Camera.Size size = camera.getParameters().getPreviewSize();
        String text;
        try {
            // The whole frame is read, cropped from 0,0 at its full size and not mirrored.
            text = reader.decode(new BinaryBitmap(new HybridBinarizer(new PlanarYUVLuminanceSource(
                    data, size.width, size.height, 0, 0, size.width, size.height, false)))).getText();
        } catch (ReaderException e) {
            // Any frame without a readable code lands here, and the next frame is tried.
            return;
        } finally {
            reader.reset();
        }
        Uri link = Uri.parse(text);
        String json = CryptoUtil.decrypt(link.getHost() != null ? link.getHost() : text);
        // CryptoUtil.decrypt gives null for text it can't open, and scanning goes on with the next
        // frame.
        if (json == null) {
            Logger.w("not a receiver's QR code");
            return;
        }
        setResult(Activity.RESULT_OK, new Intent().putExtra("qrcode_data", json));
        finish();
    }
}
