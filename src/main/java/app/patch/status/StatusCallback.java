/*
 * Handles a patch-drop status report with a status string, an optional version and an extras map.
 * For an MD5 mismatch or an invalid signature, with a version and a non-empty hash, it blacklists
 * that version and hash. Every call records a drop telemetry event, with the app version code
 * taken from extras or the default, and then sets the shared result flag.
 */
package app.patch.status;

import android.content.Context;

import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

public final class StatusCallback implements Function3 {
    public final Context context;
    public final long defaultVersionCode;
    public final Ref.BooleanRef result;

    public StatusCallback(Context context, long defaultVersionCode, Ref.BooleanRef result) {
        this.context = context;
        this.defaultVersionCode = defaultVersionCode;
        this.result = result;
    }

    @Override
    public final Object invoke(Object statusArg, Object versionArg, Object extrasArg) {
        String status = (String) statusArg;
        String version = (String) versionArg;
        Map extras = (Map) extrasArg;
        Intrinsics.checkNotNullParameter(status, "status");
        Intrinsics.checkNotNullParameter(extras, "extras");
        Object blacklistValue = extras.get("blacklistMd5");
        // A value that is missing or not a String yields null, which prevents blacklisting.
        String blacklistMd5 = blacklistValue instanceof String ? (String) blacklistValue : null;
        // Only integrity failures put the patch on the blacklist.
        String reason = status.equals("DROPPED_MD5_MISMATCH") ? "MD5_MISMATCH" : status.equals("DROPPED_SIGNATURE_INVALID") ? "SIGNATURE_INVALID" : null;
        Context context = this.context;
        // For example, status "DROPPED_MD5_MISMATCH", version "2.0" and blacklistMd5 "ab12"
        // blacklist with reason "MD5_MISMATCH". An empty hash or a null version skips this step.
        if (reason != null && version != null && blacklistMd5 != null && blacklistMd5.length() != 0) {
            PatchTelemetry.blacklist.add(context, version, blacklistMd5, reason);
        }
        Object targetValue = extras.get("patchTargetVersionCode");
        // Only Long values are accepted. An Integer in extras would be treated as absent.
        Long targetVersionCode = targetValue instanceof Long ? (Long) targetValue : null;
        Object appVersionValue = extras.get("appVersionCode");
        Long appVersionCode = appVersionValue instanceof Long ? (Long) appVersionValue : null;
        // Falls back to the constructor's default when "appVersionCode" is missing or not a Long.
        long longValue = appVersionCode != null ? appVersionCode.longValue() : this.defaultVersionCode;
        Object messageValue = extras.get("message");
        PatchTelemetry.dropped(context, status, version, targetVersionCode, longValue, null, null, messageValue instanceof String ? (String) messageValue : null);
        // Set on every call, whether or not the patch was blacklisted.
        this.result.element = true;
        return Unit.INSTANCE;
    }
}
