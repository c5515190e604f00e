package onboarding;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.Html;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import logging.Logger;

/**
 * Terms state: the accepted version of each terms page and the privacy consent, kept in
 * SharedPreferences, and the bundled pages in assets/, named "<prefix>_v.<version>.html" (for
 * example "eula_en_v.2.html").
 */
public class TermsUtils {
    private static final String PREFS_NAME = "terms";
    private static final String PRIVACY_CONSENT = "PRIVACY_POLICY_CONSENT";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static TermsVersions getVersions(Context context) {
        SharedPreferences prefs = prefs(context);
        return new TermsVersions(getAssetVersion(context, "eula_en"),
                getAssetVersion(context, "termsOfService_en"),
                getAssetVersion(context, "privacyPolicy_en"),
                prefs.getInt("EULA_VERSION", 0),
                prefs.getInt("SERVICE_TERMS_VERSION", 0),
                prefs.getInt("PRIVACY_POLICY_VERSION", 0));
    }

    /**
     * Highest version among the assets named "<prefix>_v.<version>.html"; 0 when there is none.
     */
    public static int getAssetVersion(Context context, String prefix) {
        int version = 0;
        try {
            String[] names = context.getAssets().list("");
            if (names == null) return 0;
            String head = prefix + "_v.";
            for (String name : names) {
                if (name.startsWith(head) && name.endsWith(".html")) {
                    try {
                        version = Math.max(version, Integer.parseInt(name.substring(head.length(), name.length() - 5)));
                    } catch (NumberFormatException e) {
                        Logger.warn("bad terms asset name %s", name);
                    }
                }
            }
        } catch (IOException e) {
            Logger.exception(e);
        }
        return version;
    }

    public static void saveVersion(Context context, String key, int version) {
        prefs(context).edit().putInt(key, version).apply();
    }

    public static void savePrivacyConsent(Context context, boolean isAgreed) {
        prefs(context).edit().putBoolean(PRIVACY_CONSENT, isAgreed).apply();
    }

    /**
     * The privacy choice also decides whether logs may be uploaded.
     */
    public static boolean isPrivacyAccepted(Context context) {
        return prefs(context).getBoolean(PRIVACY_CONSENT, false);
    }

    /**
     * Shows the asset as HTML; a missing asset leaves the text unchanged.
     */
    public static void loadHtml(Context context, String assetName, TextView textView) {
        try (InputStream in = context.getAssets().open(assetName)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            textView.setText(Html.fromHtml(out.toString(StandardCharsets.UTF_8.name()), Html.FROM_HTML_MODE_LEGACY));
        } catch (IOException e) {
            Logger.error("can not load %s: %s", assetName, e.getMessage());
        }
    }

    /**
     * This device and the terms it accepted, kept with the session as its extra information.
     */
    public static JSONObject getDeviceInfo(Context context) {
        JSONObject info = new JSONObject();
        TermsVersions versions = getVersions(context);
        try {
            info.put("manufacturer", Build.MANUFACTURER);
            info.put("model", Build.MODEL);
            info.put("osVersion", Build.VERSION.RELEASE);
            info.put("eulaVersion", versions.recentEulaVersion());
            info.put("serviceTermsVersion", versions.recentServiceTermsVersion());
            info.put("privacyPolicyVersion", versions.recentPrivacyVersion());
            info.put("privacyConsent", isPrivacyAccepted(context));
        } catch (JSONException e) {
            Logger.exception(e);
        }
        return info;
    }
}
