package com.brarovex.qshare.client.search;

import android.app.Activity;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import logging.Logger;

/**
 * QR code scanner. It hands back RESULT_OK with the extra "qrcode_data" (the Wi-Fi record JSON)
 * once a code is read. No QR decoding library is on the class path yet, so for now it reads
 * nothing and returns RESULT_CANCELED at once.
 */
public class QRCodeScanActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.w("no QR decoder available, scan cancelled");
        setResult(Activity.RESULT_CANCELED);
        finish();
    }
}
