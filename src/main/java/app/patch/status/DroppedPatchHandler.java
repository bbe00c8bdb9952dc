/*
 * Runs one of two one-argument callbacks that take a boot failure count, chosen by `kind`. Kind 0
 * handles the circuit breaker directly. If patch info is present, it blacklists the patch as
 * "BOOT_CRASH". It then records a DROPPED_CIRCUIT_BREAKER telemetry event and raises a shared
 * boolean flag. Any other kind forwards the count, patch info, version code and a string state to
 * the plugin's boot-failure handler.
 */
package app.patch.status;

import android.content.Context;

import com.flutter_patcher.flutter_patcher.FlutterPatcherPlugin;

import java.io.Serializable;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Ref;

public final class DroppedPatchHandler implements Function1 {
    // Selects which callback body this instance runs.
    public final int kind;
    /**
     * Version and hash of the patch, as first and second; may be null.
     */
    public final Pair patchInfo;
    public final Object target;
    public final long versionCode;
    /**
     * Holds a Ref.BooleanRef for kind 0 or a String for other kinds. The cast in `invoke` relies
     * on this pairing.
     */
    public final Serializable state;

    public DroppedPatchHandler(Pair patchInfo, Object target, long versionCode, Serializable state, int kind) {
        this.kind = kind;
        this.patchInfo = patchInfo;
        this.target = target;
        this.versionCode = versionCode;
        this.state = state;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0:
                Context context = (Context) this.target;
                Ref.BooleanRef dropped = (Ref.BooleanRef) this.state;
                int failures = ((Integer) obj).intValue();
                Pair keyValuePair = this.patchInfo;
                // Blacklisting needs both the version and the hash, so it is skipped without patch
                // info. A drop is still reported.
                if (keyValuePair != null) {
                    PatchTelemetry.blacklist.add(context, (String) keyValuePair.getFirst(), (String) keyValuePair.getSecond(), "BOOT_CRASH");
                }
                // With 3 failures and version "1.4", the message reads "3 boot failure(s);
                // blacklisted (version=1.4)". Without patch info it reads "3 boot failure(s)", and
                // the version argument is null.
                PatchTelemetry.dropped(context, "DROPPED_CIRCUIT_BREAKER", keyValuePair != null ? (String) keyValuePair.getFirst() : null, null, this.versionCode, Integer.valueOf(failures), null, keyValuePair != null ? failures + " boot failure(s); blacklisted (version=" + keyValuePair.getFirst() + ")" : failures + " boot failure(s)");
                // Set last, so the caller sees the flag only after blacklisting and telemetry have
                // run.
                dropped.element = true;
                return Unit.INSTANCE;
            default:
                FlutterPatcherPlugin flutterPatcherPlugin = (FlutterPatcherPlugin) this.target;
                String str = (String) this.state;
                int count = ((Integer) obj).intValue();
                return FlutterPatcherPlugin.onBootFailures(this.patchInfo, flutterPatcherPlugin, this.versionCode, str, count);
        }
    }
}
