/*
 * Runs the app from its launcher intent inside Robolectric and follows each explicit activity it
 * starts until none is left, idling the main looper between steps. The last activity's visible
 * texts, and those of a showing dialog, are printed, and whichever of the two is on top is drawn
 * into a PNG. Before launch, shared preferences point the app at ReceiverStandIn's broadcast
 * address and a local services URL. With the returning flag set, the terms are stored as accepted
 * and the search tutorial is turned off.
 */
package com.brarovex.qshare;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import onboarding.TermsUtils;
import stubs.ReceiverStandIn;

/**
 * The start command (README): runs the app in Robolectric as a phone's launcher does, against the
 * receiver stand-in, follows the activities it starts, prints the screen it reaches and saves it as
 * target/start-screen.png. -Dreturning=true starts it as a user who accepted the terms before;
 * -Dreceiver="--name N --password P" passes options to the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class StartApp {
    /** Stores the bundled terms' versions as accepted, as a returning user has them. */
    public static void acceptTerms(Context context) {
        // Each pair is a preference key and the asset whose bundled version is saved under that
        // key, so the app finds its current versions already accepted.
        for (String[] page : new String[][]{{"EULA_VERSION", "eula_en"}, {"SERVICE_TERMS_VERSION", "termsOfService_en"}, {"PRIVACY_POLICY_VERSION", "privacyPolicy_en"}}) {
            TermsUtils.saveVersion(context, page[0], TermsUtils.getAssetVersion(context, page[1]));
        }
    }

    @Test
    public void start() throws Exception {
        String options = System.getProperty("receiver", "").trim();
        // Splitting an empty string would give one empty argument, so no options means an empty
        // array.
        try (ReceiverStandIn receiver = new ReceiverStandIn(options.isEmpty() ? new String[0] : options.split("\\s+"))) {
            Application app = RuntimeEnvironment.getApplication();
            app.getSharedPreferences("qshare_prefs", 0).edit().putString("broadcast_address", ReceiverStandIn.BROADCAST_ADDRESS)
                    .putString("services_url", "http://127.0.0.1:9").commit();
            if (Boolean.getBoolean("returning")) {
                acceptTerms(app);
                app.getSharedPreferences("qshare_prefs", 0).edit().putBoolean("show_search_tutorial", false).commit();
            }
            Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Activity activity = null;
            while (intent != null) {
                System.out.println("start " + intent.getComponent().getClassName());
                activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
                // Thirty rounds of 100 ms, with the main looper idled after each, give the
                // activity about three seconds to start its next screen or finish.
                for (int i = 0; i < 30; i++) {
                    Thread.sleep(100);
                    shadowOf(Looper.getMainLooper()).idle();
                }
                intent = shadowOf(app).getNextStartedActivity();
                // Intents without a component name no activity class to build, so they are printed
                // and skipped.
                while (intent != null && intent.getComponent() == null) {
                    System.out.println("asks " + intent.getAction());
                    intent = shadowOf(app).getNextStartedActivity();
                }
                // An activity that finished without starting another leaves no screen to show, so
                // the run fails here.
                if (intent == null && activity.isFinishing()) {
                    throw new AssertionError(activity.getClass().getSimpleName() + " finished and started nothing");
                }
            }
            System.out.println("screen: " + activity.getClass().getName());
            Dialog dialog = ShadowDialog.getLatestDialog();
            // A showing dialog is drawn instead of the activity beneath it.
            View root = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
            printTexts(activity.getWindow().getDecorView());
            if (root != activity.getWindow().getDecorView()) {
                System.out.println("dialog:");
                printTexts(root);
            }
            // The bitmap takes the root's laid-out size, and native graphics mode makes draw
            // render real pixels.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File("target/start-screen.png").getAbsoluteFile();
            png.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("saved " + png);
        }
    }

    private static void printTexts(View view) {
        // Hidden or gone views are skipped together with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and edit texts are TextViews too, so their labels and contents are printed; line
        // breaks become spaces to keep one line per text.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText().toString().replace('\n', ' '));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
