package com.storm.moonlight

import android.view.View
import android.view.accessibility.AccessibilityNodeInfo
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import app.accessibility.AccessibilityClickSpan
import app.patch.status.ActionDispatcher
import handlers.CancelHandler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import sync.LockWaiter
import sync.OwnerLock
import sync.PermitPool

@RunWith(RobolectricTestRunner::class)
class CallbacksTest {
    @Test
    fun lockPermitAndCancelCallbacks() {
        val lock = OwnerLock()
        lock.tryLock("owner")
        ActionDispatcher(lock, LockWaiter()).invoke(null, null, null)
        assertNull(lock.owner)
        assertEquals(1, lock.availablePermits())

        val pool = PermitPool(2)
        pool.acquire()
        ActionDispatcher(3, pool).invoke(null, null, null)
        assertEquals(2, pool.availablePermits())

        var heard: Throwable? = null
        val cause = IllegalStateException("cancelled")
        ActionDispatcher(1, CancelHandler { heard = it }).invoke(cause, null, null)
        assertSame(cause, heard)
    }

    @Test
    fun spanClickPerformsTheNodeActionWithItsId() {
        val node = AccessibilityNodeInfo.obtain(View(RuntimeEnvironment.getApplication()))
        AccessibilityClickSpan(42, AccessibilityNodeInfoCompat.wrap(node), AccessibilityNodeInfo.ACTION_CLICK).onClick(View(RuntimeEnvironment.getApplication()))
        val (action, args) = shadowOf(node).performedActionsWithArgs.single().let { it.first to it.second }
        assertEquals(AccessibilityNodeInfo.ACTION_CLICK, action)
        assertEquals(42, args.getInt("ACCESSIBILITY_CLICKABLE_SPAN_ID"))
    }
}
