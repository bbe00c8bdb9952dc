/*
 * Launches the app with patch 1.0.1 already installed and checks what the engine was started with.
 * That is either the patch's bundle and extracted library, or the base bundle once the patch is
 * dropped. Each drop case spoils the patch a different way before launch and then reads the status
 * history the app recorded.
 */
package com.storm.moonlight

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build
import app.patch.status.PatchStore
import app.patch.status.PatchTelemetry
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder

@RunWith(RobolectricTestRunner::class)
class BootTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use opens a fresh PatchStore over the current storage.
     */
    private val store get() = PatchStore(context)

    @Before
    fun installPatch() {
        Patches.reset()
        Patches.fetch(Patches.patch("1.0.1"))
        // Blanking the manifest URL keeps launches from fetching again, so only the installed
        // patch is in play.
        Patches.setMeta(context, "flutter_patcher.manifest_url", "")
    }

    /**
     * A base boot means the default asset bundle and the bundled library name rather than a patch
     * path.
     */
    private fun bootedBase(activity: MainActivity): Boolean {
        val jni = activity.flutterEngine.flutterJNI
        return jni.bundlePath == "flutter_assets" && "--aot-shared-library-name=libapp.so" in jni.args
    }

    private fun assertDropped(status: String) {
        val activity = launch()
        assertTrue(bootedBase(activity))
        assertEquals("", store.currentVersion())
        assertEquals(status, Patches.statuses().last())
    }

    @Test
    fun installedPatchBoots() {
        val jni = launch().flutterEngine.flutterJNI
        assertEquals(store.bundle.path, jni.bundlePath)
        // The library is expected under lib/<first supported ABI> beside the stored archive.
        val library = File(store.archive.parentFile, "lib/${Build.SUPPORTED_ABIS[0]}/libapp.so")
        assertEquals(listOf("--aot-shared-library-name=${library.path}"), jni.args.toList())
        // The archive's library entry holds the text aot, so this proves the file came from the
        // patch.
        assertEquals("aot", library.readText())
    }

    @Test
    fun revokedPatchIsRolledBackBeforeLoad() {
        context.getSharedPreferences("flutter_patcher_remote", Context.MODE_PRIVATE).edit()
            .putString("revoked_versions", "[\"1.0.1\"]").commit()
        assertDropped("DROPPED_REMOTE_REVOKED")
    }

    @Test
    fun corruptArchiveIsDroppedAndBlacklisted() {
        // One extra byte changes the archive's MD5, so the stored checksum no longer matches.
        store.archive.appendText("x")
        assertDropped("DROPPED_MD5_MISMATCH")
        assertTrue(PatchTelemetry.isCorruptVersion(context, "1.0.1"))
    }

    @Test
    fun threeCrashedStartsDropThePatch() {
        val am = shadowOf(context.getSystemService(ActivityManager::class.java))
        fun crash(time: Long) = am.addApplicationExitInfo(
            ApplicationExitInfoBuilder.newBuilder().setProcessName(context.packageName)
                .setReason(ApplicationExitInfo.REASON_CRASH).setTimestamp(time).build(),
        )
        launch()
        crash(1)
        val second = launch()
        // After one recorded crash, the second launch reports count 1; 100 is the patch's default
        // target version code.
        assertEquals(
            "onBootFailures" to mapOf("version" to "1.0.1", "md5" to store.info()!!.getString("md5"), "appVersionCode" to 100L, "reason" to "CRASH", "count" to 1),
            second.told("flutter_patcher").last(),
        )
        crash(2)
        launch()
        crash(3)
        // Three crash exits with timestamps 1 to 3, each one after a launch, make this last launch
        // drop the patch.
        assertDropped("DROPPED_CIRCUIT_BREAKER")
        assertTrue(PatchTelemetry.isCorruptVersion(context, "1.0.1"))
    }
}
