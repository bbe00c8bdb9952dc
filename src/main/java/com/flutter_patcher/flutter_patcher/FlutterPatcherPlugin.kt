/*
 * Bridges patch events to Dart over the flutter_patcher method channel. On attach it hooks
 * ChannelCache and PatchTelemetry so that later events reach Dart, replays a patch already
 * pending, and reports boot failures stored for a patch that is still installed. On detach it
 * clears those hooks. The static companion functions take the plugin as an argument and funnel
 * into tell.
 */
package com.flutter_patcher.flutter_patcher

import android.os.Handler
import android.os.Looper
import app.patch.status.ActionDispatcher
import app.patch.status.DroppedPatchHandler
import app.patch.status.PatchStore
import app.patch.status.PatchTelemetry
import app.patch.status.RemoteControl
import channel.ChannelCache
import config.AppMetadata
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodChannel

/** Tells Dart of hot patches: one ready for the next start, recorded statuses and boot failures. */
class FlutterPatcherPlugin : FlutterPlugin {
    private var channel: MethodChannel? = null
    private val main = Handler(Looper.getMainLooper())

    @Suppress("UNCHECKED_CAST")
    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        val context = binding.applicationContext
        channel = MethodChannel(binding.binaryMessenger, "flutter_patcher")
        ChannelCache.onPending = { info -> tell("onPatchReady", info) }
        // A patch installed before the engine attached is told now, since onPending was not yet
        // set when it arrived.
        ChannelCache.pendingPatchInfo?.let { tell("onPatchReady", it) }
        PatchTelemetry.listener = ActionDispatcher(0, this) as (String, Long?, Long?) -> Any?
        val store = PatchStore(context)
        val failures = store.prefs.getInt("boot_failures", 0)
        val info = store.info()
        // Failures are reported only while a patch remains installed; reaching the boot limit
        // rolls back, which removes both the files and the counter.
        if (failures > 0 && info != null) {
            val patchInfo = Pair(info.optString("version"), info.optString("md5"))
            DroppedPatchHandler(patchInfo, this, AppMetadata.hostVersionCode(context), store.prefs.getString("boot_reason", null), 1)
                .invoke(failures)
        }
        RemoteControl.start(context)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        ChannelCache.onPending = null
        PatchTelemetry.listener = null
        channel = null
    }

    private fun tell(method: String, arguments: Any?) {
        // Calls are posted to the main looper, where method channel calls must run. channel is
        // read when the post runs, so calls posted before a detach are dropped.
        main.post { channel?.invokeMethod(method, arguments) }
    }

    companion object {
        @JvmStatic
        fun onPatchStatus(plugin: FlutterPatcherPlugin, status: String, targetVersionCode: Long?, appVersionCode: Long?): Any {
            plugin.tell(
                "onPatchStatus",
                mapOf("status" to status, "targetVersionCode" to targetVersionCode, "appVersionCode" to appVersionCode),
            )
            // Both return Unit typed as Any, giving callers a non-null value.
            return Unit
        }

        @JvmStatic
        fun onBootFailures(patchInfo: Pair<*, *>?, plugin: FlutterPatcherPlugin, versionCode: Long, reason: String?, count: Int): Any {
            plugin.tell(
                "onBootFailures",
                mapOf("version" to patchInfo?.first, "md5" to patchInfo?.second, "appVersionCode" to versionCode, "reason" to reason, "count" to count),
            )
            return Unit
        }
    }
}
