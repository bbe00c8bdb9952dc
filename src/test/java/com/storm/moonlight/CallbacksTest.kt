/*
 * Checks the app's small callback types. ActionDispatcher, built with different arguments,
 * releases a lock owner, returns a semaphore permit or hands a cancellation cause to a handler.
 * AccessibilityClickSpan performs its action on its node with its span id.
 */
package com.storm.moonlight

import android.view.View
import android.view.accessibility.AccessibilityNodeInfo
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import app.accessibility.AccessibilityClickSpan
import app.patch.status.ActionDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.Proxy
import kotlinx.coroutines.sync.Semaphore
import sync.LockWaiter
import sync.OwnerLock

@RunWith(RobolectricTestRunner::class)
class CallbacksTest {
    @Test
    fun lockPermitAndCancelCallbacks() {
        val lock = OwnerLock()
        lock.tryLock("owner")
        // The dispatcher clears the owner set by tryLock and returns its permit.
        ActionDispatcher(lock, LockWaiter()).invoke(null, null, null)
        assertNull(lock.owner)
        assertEquals(1, lock.availablePermits())

        val pool = Semaphore(2)
        pool.tryAcquire()
        // tryAcquire left 1 of 2 permits; invoking gives one back, which brings the count to 2.
        ActionDispatcher(3, pool).invoke(null, null, null)
        assertEquals(2, pool.availablePermits)

        var heard: Throwable? = null
        val cause = IllegalStateException("cancelled")
        // The coroutine library's CancelHandler is internal to it, so the test implements it by name.
        val handler = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(Class.forName("kotlinx.coroutines.CancelHandler"))) { _, _, args ->
            heard = args[0] as Throwable
            null
        }
        // The first invoke argument is the cause that the handler must receive unchanged.
        ActionDispatcher(1, handler).invoke(cause, null, null)
        assertSame(cause, heard)
    }

    @Test
    fun spanClickPerformsTheNodeActionWithItsId() {
        val node = AccessibilityNodeInfo.obtain(View(RuntimeEnvironment.getApplication()))
        AccessibilityClickSpan(42, AccessibilityNodeInfoCompat.wrap(node), AccessibilityNodeInfo.ACTION_CLICK).onClick(View(RuntimeEnvironment.getApplication()))
        // Exactly one action must have been performed; single fails on none or on more than one.
        val (action, args) = shadowOf(node).performedActionsWithArgs.single().let { it.first to it.second }
        assertEquals(AccessibilityNodeInfo.ACTION_CLICK, action)
        // The span id travels in the action's argument bundle.
        assertEquals(42, args.getInt("ACCESSIBILITY_CLICKABLE_SPAN_ID"))
    }
}
