/*
 * Value object for the outcome of applying a patch: a success flag plus an optional error code and
 * message. `toMap` flattens it into a three-entry map, and it has value equality over all three
 * fields.
 */
package app.patch.status;

import java.util.Map;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;

import util.StringUtils;

public final class ApplyResult {
    /**
     * Shared success result with no error code and no message; any result equal to it compares
     * equal by value.
     */
    public static final ApplyResult SUCCESS = new ApplyResult(null, null, true);
    public final String errorCode;
    public final String message;
    public final boolean ok;

    public ApplyResult(String errorCode, String message, boolean ok) {
        this.ok = ok;
        this.errorCode = errorCode;
        this.message = message;
    }

    public final Map toMap() {
        // The error code goes under the key "error", not "errorCode". A null code or message stays
        // as a null value, not a missing key.
        return MapsKt.mapOf(new Pair("ok", Boolean.valueOf(this.ok)), new Pair("error", this.errorCode), new Pair("message", this.message));
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ApplyResult)) {
            return false;
        }
        ApplyResult applyResult = (ApplyResult) obj;
        return this.ok == applyResult.ok && Intrinsics.areEqual(this.errorCode, applyResult.errorCode) && Intrinsics.areEqual(this.message, applyResult.message);
    }

    @Override
    public final int hashCode() {
        // Standard 31-multiplier hash; nulls count as 0. For SUCCESS, the result is (1231*31 +
        // 0)*31 + 0 = 1182991.
        int hashCode = Boolean.hashCode(this.ok) * 31;
        String errorCode = this.errorCode;
        int combined = (hashCode + (errorCode == null ? 0 : errorCode.hashCode())) * 31;
        String message = this.message;
        return combined + (message != null ? message.hashCode() : 0);
    }

    @Override
    public final String toString() {
        return StringUtils.appendTail(new StringBuilder("ApplyResult(ok=").append(this.ok).append(", errorCode=").append(this.errorCode).append(", message="), this.message, ")");
    }
}
