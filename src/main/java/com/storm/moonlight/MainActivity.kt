/*
 * Hosts the Flutter UI and decides, before the engine exists, whether the installed hot patch may
 * load. bootPatch runs ahead of super.onCreate so that what it sets is in place when
 * FlutterActivity sets up the engine. It shares PatchStore.prefs with the plugin, which later
 * reports the stored boot failures to Dart. configureFlutterEngine binds each name in CHANNELS to
 * a NativeChannelHandler given its index.
 */
package com.storm.moonlight

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.os.Build
import android.os.Bundle
import app.channel.NativeChannelHandler
import app.patch.status.BundleJniProvider
import app.patch.status.DroppedPatchHandler
import app.patch.status.ExitVerdict
import app.patch.status.PatchStore
import app.patch.status.RemoteControl
import app.patch.status.StatusCallback
import com.flutter_patcher.flutter_patcher.FlutterPatcherPlugin
import config.AppMetadata
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.videoplayer.VideoPlayerPlugin
import java.io.File
import kotlin.jvm.internal.Ref

class MainActivity : FlutterActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        bootPatch()
        super.onCreate(savedInstanceState)
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        CHANNELS.forEachIndexed { mode, name ->
            MethodChannel(flutterEngine.dartExecutor, name).setMethodCallHandler(NativeChannelHandler(this, mode))
        }
        flutterEngine.plugins.add(FlutterPatcherPlugin())
        flutterEngine.plugins.add(VideoPlayerPlugin())
    }

    /**
     * Runs before the engine starts: drops a revoked patch, counts a crash of the last start with
     * the installed patch (dropping it at BOOT_FAILURE_LIMIT), re-checks its integrity, and hands
     * what is left to the engine.
     */
    private fun bootPatch() {
        RemoteControl.rollbackIfRevoked(this)
        val store = PatchStore(this)
        val info = store.info() ?: return
        val version = info.optString("version")
        val md5 = info.optString("md5")
        val versionCode = AppMetadata.hostVersionCode(this)
        val exit = lastExit()
        val prefs = store.prefs
        // A crash counts only if it is newer than the last one counted, so one exit is not counted
        // again at every later start. It also counts only if the previous start loaded this same
        // version, as recorded in boot_version.
        if (exit != null && exit.second.isCrash && exit.first > prefs.getLong("exit_time", 0) &&
            prefs.getString("boot_version", null) == version
        ) {
            val failures = prefs.getInt("boot_failures", 0) + 1
            prefs.edit().putLong("exit_time", exit.first).putInt("boot_failures", failures)
                .putString("boot_reason", exit.second.reasonName).commit()
            // With a limit of 3, the third counted crash drops the patch: failures goes 1, 2, then
            // 3.
            if (failures >= BOOT_FAILURE_LIMIT) {
                DroppedPatchHandler(Pair(version, md5), this, versionCode, Ref.BooleanRef(), 0).invoke(failures)
                store.rollback()
                return
            }
        }
        val failure = store.integrityFailure(info)
        if (failure != null) {
            val extras = mapOf(
                "blacklistMd5" to md5, "patchTargetVersionCode" to info.optLong("targetVersionCode"),
                "appVersionCode" to versionCode, "message" to "installed patch failed its integrity check",
            )
            StatusCallback(this, versionCode, Ref.BooleanRef()).invoke(failure, version, extras)
            store.rollback()
            return
        }
        // Written only after every check passes, so a crash of this start is charged to this
        // version.
        prefs.edit().putString("boot_version", version).commit()
        jniFactory = BundleJniProvider(this, store.archive.path, store.bundle.path)
    }

    /** When the last process of this app ended, and whether it crashed. */
    private fun lastExit(): Pair<Long, ExitVerdict>? {
        // Exit reasons need VERSION_CODES.R; below it, no exit is returned and no crash is ever
        // counted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return null
        val am = getSystemService(ACTIVITY_SERVICE) as ActivityManager
        // Pid 0 matches any process, and a limit of 1 returns only the latest exit.
        val info = am.getHistoricalProcessExitReasons(packageName, 0, 1).firstOrNull() ?: return null
        val name = when (info.reason) {
            ApplicationExitInfo.REASON_CRASH -> "CRASH"
            ApplicationExitInfo.REASON_CRASH_NATIVE -> "CRASH_NATIVE"
            ApplicationExitInfo.REASON_ANR -> "ANR"
            else -> "OTHER"
        }
        // CRASH, CRASH_NATIVE and ANR count as crashes; every other reason becomes OTHER.
        return info.timestamp to ExitVerdict(name != "OTHER", name)
    }

    companion object {
        /**
         * The list index is the mode each channel's handler receives, so reordering the names
         * changes which mode serves each channel.
         */
        val CHANNELS = listOf("com.storm.moonlight/native", "com.storm.moonlight/channel", "com.storm.moonlight/downloads")
        const val BOOT_FAILURE_LIMIT = 3

        /** A file in dir named fileName, or "name (n).ext" with the first n that is free. */
        fun resolveDownloadFile(dir: File, fileName: String): File {
            // A dot at index 0 is not taken as an extension: "a.mp4" gives "a (1).mp4", while
            // ".env" gives ".env (1)" and "README" gives "README (1)".
            val dot = fileName.lastIndexOf('.').takeIf { it > 0 } ?: fileName.length
            var file = File(dir, fileName)
            var n = 1
            while (file.exists()) file = File(dir, "${fileName.substring(0, dot)} (${n++})${fileName.substring(dot)}")
            return file
        }
    }
}
