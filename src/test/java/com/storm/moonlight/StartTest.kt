/*
 * Launches MainActivity under Robolectric and checks three replies: getProcessMemoryClass succeeds
 * with a one-element list, an unknown method gets null as not implemented, and
 * saveToPublicDownloads given an empty map succeeds with ok false and an invalid-arguments error.
 */
package com.storm.moonlight

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The start: MainActivity launched as Android launches it, its channels answering by name. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun startsAndAnswersOnItsChannels() {
        val activity = launch()
        val reply = activity.call(0, "getProcessMemoryClass")
        println("com.storm.moonlight/native getProcessMemoryClass -> $reply")
        assertEquals(1, (reply as List<*>).size)
        assertEquals(null, activity.call(1, "unknown"))
        assertEquals(listOf(mapOf("ok" to false, "error" to "invalid arguments")), activity.call(2, "saveToPublicDownloads", emptyMap<String, Any>()))
    }
}
