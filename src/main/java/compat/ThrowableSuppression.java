/*
 * Sends addSuppressed to Throwable.addSuppressed when the Android SDK level, read once by
 * reflection, is at least 19 or cannot be read at all. Otherwise it uses the inherited
 * implementation.
 */
package compat;

import kotlin.internal.PlatformImplementations;
import kotlin.jvm.internal.Intrinsics;

public class ThrowableSuppression extends PlatformImplementations {

    private final boolean isSdkAtLeast(int requiredVersion) {
        Integer sdk = SdkVersion.SDK_INT;
        // An unknown level counts as new enough, so off Android the call goes straight to
        // Throwable.
        return sdk == null || sdk >= requiredVersion;
    }

    @Override
    public void addSuppressed(Throwable cause, Throwable exception) {
        Intrinsics.checkNotNullParameter(cause, "cause");
        Intrinsics.checkNotNullParameter(exception, "exception");
        if (this.isSdkAtLeast(19)) {
            cause.addSuppressed(exception);
        } else {
            super.addSuppressed(cause, exception);
        }
    }

    // Android SDK level read by reflection; null when it is not available.
    private static final class SdkVersion {
        public static final SdkVersion INSTANCE = new SdkVersion();
        public static final Integer SDK_INT;

        static {
            Integer version;
            try {
                Object value = Class.forName("android.os.Build$VERSION").getField("SDK_INT").get(null);
                if (value instanceof Integer) {
                    version = (Integer) value;
                } else {
                    version = null;
                }
            } catch (Throwable e) {
                version = null;
            }
            // A non-positive value, a non-Integer value or any failure while reflecting all end up
            // as null.
            SDK_INT = version != null && version.intValue() > 0 ? version : null;
        }
    }
}
