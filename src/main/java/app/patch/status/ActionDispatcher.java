/*
 * Adapts several unrelated three-argument callbacks to one Function3 class, choosing the body by
 * `kind`. Kind 0 forwards patch status to the plugin. Kind 1 passes the first argument as a
 * Throwable to a cancel handler. Kind 2 releases an OwnerLock. Any other kind releases a Semaphore
 * permit.
 */
package app.patch.status;

import com.flutter_patcher.flutter_patcher.FlutterPatcherPlugin;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;
import kotlinx.coroutines.CancelHandler;
import kotlinx.coroutines.sync.Semaphore;
import sync.LockWaiter;
import sync.OwnerLock;

public final class ActionDispatcher implements Function3 {
    // Selects which callback body this instance runs.
    public final int kind;
    public final Object target;

    public ActionDispatcher(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * Fixes `kind` at 2, so `invoke` takes the lock-release path. The waiter argument is not
     * stored.
     */
    public ActionDispatcher(OwnerLock lock, LockWaiter waiter) {
        this.kind = 2;
        this.target = lock;
    }

    @Override
    public final Object invoke(Object first, Object second, Object third) {
        switch (this.kind) {
            case 0:
                return FlutterPatcherPlugin.onPatchStatus((FlutterPatcherPlugin) this.target, (String) first, (Long) second, (Long) third);
            case 1:
                CancelHandler handler = (CancelHandler) this.target;
                Throwable cause = (Throwable) first;
                handler.invoke(cause);
                return Unit.INSTANCE;
            case 2:
                // The owner field is cleared before `unlock(null)` runs. With a null owner
                // argument, unlock does not name a specific holder.
                OwnerLock lock = (OwnerLock) this.target;
                OwnerLock.OWNER.set(lock, null);
                lock.unlock(null);
                return Unit.INSTANCE;
            default:
                Semaphore pool = (Semaphore) this.target;
                pool.release();
                return Unit.INSTANCE;
        }
    }
}
