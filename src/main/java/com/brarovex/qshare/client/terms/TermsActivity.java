/*
 * Puts one TermsFragment straight into the window's content view, without a layout of its own.
 */
package com.brarovex.qshare.client.terms;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import onboarding.TermsFragment;

import logging.Logger;

/**
 * Shows the terms page named by the intent extra "type" (for example "FIRST_LAUNCH_EULA" or
 * "PRIVACY_POLICY_SEND_LOG"). The page leaves through the back-pressed dispatcher, which finishes
 * this activity.
 */
public class TermsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String type = getIntent().getStringExtra("type");
        // Logged as given, so a missing extra shows as null.
        Logger.debug("onCreate, type= %s", type);
        // A re-created activity gets its page back from the saved fragment state.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, TermsFragment.newInstance(type == null ? "" : type))
                    .commit();
        }
    }
}
