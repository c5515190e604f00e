/*
 * Drives the hidden log upload on SearchActivity and checks it through the lines the services
 * object reports. Each test builds a fresh services object signed with MyApplication.defaultKey
 * and closes it afterwards. With consent stored, a first round of taps asks for an upload URL but
 * finds no log file, so the test writes one and taps again. Without consent the taps open the
 * privacy page, and accepting it starts the request.
 */
package com.brarovex.qshare.client.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;

import com.brarovex.qshare.MyApplication;
import com.brarovex.qshare.R;
import com.brarovex.qshare.client.terms.TermsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;

import app.cast.UpdateChecker;
import onboarding.TermsUtils;
import stubs.ServicesStandIn;

/**
 * The hidden log upload: seven quick taps on the logo, the logs zipped, a signed request for an
 * upload URL, the upload; without consent the privacy page first.
 */
@RunWith(RobolectricTestRunner.class)
public class LogUploadTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServicesStandIn services;

    @Before
    public void start() throws Exception {
        services = new ServicesStandIn(app, "--sign-key", MyApplication.defaultKey);
        UpdateChecker.getInstance().enabled = false;
    }

    @After
    public void stop() {
        services.close();
    }

    /**
     * All seven clicks run back to back with no clock advance between them, so they always fall
     * within any quick-tap window; the same activity is returned so calls can be chained.
     */
    private SearchActivity tapLogoSevenTimes(SearchActivity activity) {
        View logo = activity.findViewById(R.id.iv_logo);
        for (int i = 0; i < 7; i++) {
            logo.performClick();
        }
        return activity;
    }

    @Test
    public void sevenQuickTapsUploadTheZippedLogs() throws Exception {
        TermsUtils.savePrivacyConsent(app, true);
        SearchActivity activity = tapLogoSevenTimes(Robolectric.buildActivity(SearchActivity.class).setup().get());
        // No logcat runs on this machine: the app names the log file it could not zip, and the
        // test writes there what logcat would have.
        services.await("< POST /api/v1/log/upload/url", 20);
        // get() throws if no log line names the missing file, which fails the test there.
        String missing = ShadowLog.getLogs().stream().map(item -> item.msg)
                .filter(msg -> msg.contains("_logcat.log (No such file")).findFirst().get();
        // Takes the path between the first ': ' and ' (No such file'; from 'open failed:
        // /x/a_logcat.log (No such file...' it keeps '/x/a_logcat.log'.
        File log = new File(missing.substring(missing.indexOf(": ") + 2, missing.indexOf(" (No such file")));
        Files.write(log.toPath(), "12-15 20:00:00.000 D/qshare: search started\n".getBytes());

        tapLogoSevenTimes(activity);
        services.await("< POST /api/v1/log/upload/url", 20);
        // The expected ending pairs the file's name with 44, the byte count of the line written
        // above: 43 ASCII characters plus the newline.
        assertTrue(services.await("uploaded Android_Client_", 20).endsWith(log.getName() + "=44"));
    }

    @Test
    public void withoutConsentThePrivacyPageComesFirst() throws Exception {
        Intent next = shadowOf(tapLogoSevenTimes(Robolectric.buildActivity(SearchActivity.class).setup().get())).getNextStartedActivity();
        assertEquals(TermsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("PRIVACY_POLICY_SEND_LOG", next.getStringExtra("type"));
        // The taps alone store no consent; only the accept button below does.
        assertFalse(TermsUtils.isPrivacyAccepted(app));

        TermsActivity terms = Robolectric.buildActivity(TermsActivity.class, next).setup().get();
        terms.findViewById(R.id.btn_accept).performClick();
        assertTrue(TermsUtils.isPrivacyAccepted(app));
        services.await("< POST /api/v1/log/upload/url", 20);
    }
}
