// Stand-in for the coroutine library's internal mutex (not public API): one permit of a
// java.util.concurrent semaphore, and the holder kept in a field that OWNER updates.
package sync;

import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

public class OwnerLock extends Semaphore {
    public static final AtomicReferenceFieldUpdater<OwnerLock, Object> OWNER =
        AtomicReferenceFieldUpdater.newUpdater(OwnerLock.class, Object.class, "owner");
    public volatile Object owner;

    public OwnerLock() {
        super(1);
    }

    public boolean tryLock(Object owner) {
        if (!tryAcquire()) return false;
        OWNER.set(this, owner);
        return true;
    }

    public void unlock(Object owner) {
        if (owner != null && OWNER.get(this) != owner) throw new IllegalStateException("not the owner");
        release();
    }
}
