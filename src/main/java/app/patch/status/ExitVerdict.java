/*
 * Classifies how the app process exited: a crash flag plus the name of the exit reason. The reason
 * name is required non-null, and equality and hashing cover both fields.
 */
package app.patch.status;

import kotlin.jvm.internal.Intrinsics;

public final class ExitVerdict {
    public final boolean isCrash;
    public final String reasonName;

    public ExitVerdict(boolean isCrash, String reasonName) {
        Intrinsics.checkNotNullParameter(reasonName, "reasonName");
        this.isCrash = isCrash;
        this.reasonName = reasonName;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ExitVerdict)) {
            return false;
        }
        ExitVerdict exitVerdict = (ExitVerdict) obj;
        return this.isCrash == exitVerdict.isCrash && Intrinsics.areEqual(this.reasonName, exitVerdict.reasonName);
    }

    @Override
    public final int hashCode() {
        // With isCrash true, the hash is reasonName.hashCode() + 1231*31, that is
        // reasonName.hashCode() + 38161.
        return this.reasonName.hashCode() + (Boolean.hashCode(this.isCrash) * 31);
    }

    @Override
    public final String toString() {
        return "ExitVerdict(isCrash=" + this.isCrash + ", reasonName=" + this.reasonName + ")";
    }
}
