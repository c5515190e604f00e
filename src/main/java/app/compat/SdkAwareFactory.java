/*
 * Picks the platform random source by Android API level, which the nested holder reads once by
 * reflection from Build.VERSION.SDK_INT when it is first used. An unknown level counts as meeting
 * any minimum.
 */
package app.compat;

import compat.ThrowableSuppression;

import kotlin.random.Random;
import kotlin.random.jdk8.PlatformThreadLocalRandom;

public class SdkAwareFactory extends ThrowableSuppression {

    private static final class SdkVersion {
        public static final SdkVersion instance = new SdkVersion();
        public static final Integer sdkInt;

        static {
            Integer value = null;
            try {
                Class<?> build = Class.forName("android.os.Build$VERSION");
                Object sdk = build.getField("SDK_INT").get(null);
                if (sdk instanceof Integer) {
                    value = (Integer) sdk;
                }
            } catch (Throwable ignored) {
                // Build.VERSION unavailable: the SDK level stays unknown.
            }
            // A failed lookup, a non-Integer field or a value of 0 or below all become null,
            // meaning the level is unknown.
            sdkInt = (value != null && value > 0) ? value : null;
        }
    }

    /**
     * Null passes any minimum; for example, a level of 33 against 34 fails.
     */
    private boolean isSdkAtLeast(int minSdk) {
        Integer currentSdk = SdkVersion.sdkInt;
        return currentSdk == null || currentSdk >= minSdk;
    }

    @Override
    public Random defaultPlatformRandom() {
        // API 34 and above, or an unknown level, get PlatformThreadLocalRandom; lower levels defer to the parent.
        if (isSdkAtLeast(34)) {
            return new PlatformThreadLocalRandom();
        }
        return super.defaultPlatformRandom();
    }
}
