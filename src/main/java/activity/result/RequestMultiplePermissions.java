/*
 * Contract that asks for several runtime permissions at once and reports each one as granted or
 * not. createIntent delegates to the companion, which packs the names into a request Intent.
 * getSynchronousResult answers without launching when every name is already granted. parseResult
 * zips the returned names with their grant codes into a map.
 */
package activity.result;

import kotlin.Pair;
import kotlin.TuplesKt;

import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import kotlin.ranges.RangesKt;

public final class RequestMultiplePermissions extends ActivityResultContract<String[], Map<String, Boolean>> {
    /**
     * Single shared companion; createIntent reaches the Intent builder through it.
     */
    public static final RequestMultiplePermissions.Companion companion = new RequestMultiplePermissions.Companion(null);

    @Override
    public Intent createIntent(Context context, String[] input) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(input, "input");
        return companion.buildIntent(input);
    }

    @Override
    public ActivityResultContract.Result<Map<String, Boolean>> getSynchronousResult(Context context, String[] input) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(input, "input");
        // No permissions requested means there is nothing to ask, so an empty map is returned at
        // once rather than null.
        if (input.length == 0) {
            return new ActivityResultContract.Result<Map<String, Boolean>>(MapsKt.emptyMap());
        }
        boolean anyDenied = false;

        // A nonzero result from checkSelfPermission for any permission stops the scan, and null is returned so
        // the caller has to launch.
        for (String permission : input) {
            if (ContextCompat.checkSelfPermission(context, permission) != 0) {
                anyDenied = true;
                break;
            }
        }

        if (anyDenied) {
            return null;
        } else {
            // Sized from the input count so the entries fit without growing, and never below 16.
            int capacity = RangesKt.coerceAtLeast(MapsKt.mapCapacity(input.length), 16);
            LinkedHashMap map = new LinkedHashMap(capacity);

            // Every permission is already granted here, so each name maps to true in input order;
            // a repeated name keeps one entry.
            for (String element : input) {
                Pair pair = TuplesKt.to(element, true);
                map.put(pair.getFirst(), pair.getSecond());
            }


            return new ActivityResultContract.Result<Map<String, Boolean>>(map);
        }
    }

    @Override
    public Map<String, Boolean> parseResult(int resultCode, Intent intent) {
        // -1 is Activity.RESULT_OK; a cancelled or failed request yields an empty map instead of
        // null.
        if (resultCode != -1) {
            return MapsKt.emptyMap();
        } else if (intent == null) {
            return MapsKt.emptyMap();
        } else {
            String[] stringArrayExtra = intent.getStringArrayExtra("androidx.activity.result.contract.extra.PERMISSIONS");

            int[] intArrayExtra = intent.getIntArrayExtra("androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS");
            if (intArrayExtra == null) {
                return MapsKt.emptyMap();
            } else if (stringArrayExtra == null) {
                return MapsKt.emptyMap();
            } else {
                // Grant code 0 (PERMISSION_GRANTED) becomes true; any other code becomes false.
                Collection collection = new ArrayList(intArrayExtra.length);

                for (int k = 0; k < intArrayExtra.length; k++) {
                    collection.add(intArrayExtra[k] == 0);
                }

                // zip stops at the shorter list. Names [A, B, C] with codes [0, -1] give {A=true,
                // B=false}, and C is dropped; for a repeated name the later pair wins.
                return MapsKt.toMap(CollectionsKt.zip(ArraysKt.asList(stringArrayExtra), collection));
            }
        }
    }

    public static final class Companion {
        private Companion() {
        }

        public final Intent buildIntent(String[] input) {
            Intrinsics.checkNotNullParameter(input, "input");
            // Only the permission names go into the Intent, under the same extra key that
            // parseResult later reads back.
            Intent intent = (new Intent("androidx.activity.result.contract.action.REQUEST_PERMISSIONS")).putExtra("androidx.activity.result.contract.extra.PERMISSIONS", input);
            Intrinsics.checkNotNullExpressionValue(intent, "Intent(ACTION_REQUEST_PE…EXTRA_PERMISSIONS, input)");
            return intent;
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
