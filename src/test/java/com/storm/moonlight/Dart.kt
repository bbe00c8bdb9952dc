/*
 * Helpers that drive the app as Dart would: launch an activity, send on its channels, and read
 * what it sent back.
 */
package com.storm.moonlight

import android.os.Looper
import io.flutter.plugin.common.MethodCall
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The Dart side of the engine stand-in: starts the app and calls its channels by name. */
fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }

/**
 * Runs every task queued on the main looper, so posted replies arrive before a helper returns.
 */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Sends a message on a channel and returns the reply, "no reply" when none came. */
fun MainActivity.send(channel: String, message: Any?): Any? {
    var reply: Any? = "no reply"
    // The callback only overwrites the sentinel if a reply comes.
    flutterEngine.dartExecutor.dartSend(channel, message) { reply = it }
    idle()
    return reply
}

/** Calls a method channel; the reply is [result], [code, message, details] or null. */
fun MainActivity.call(channel: Int, method: String, args: Any? = null) =
    send(MainActivity.CHANNELS[channel], MethodCall(method, args))

/** What the app told Dart on a channel: (method, arguments). */
fun MainActivity.told(channel: String) = flutterEngine.dartExecutor.toDart
    .filter { it[0] == channel }.map { (it[1] as MethodCall).let { c -> c.method to c.arguments } }
