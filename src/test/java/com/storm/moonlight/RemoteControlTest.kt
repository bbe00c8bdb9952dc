/*
 * Drives the app's remote patch control against the local server from Patches. The tests cover
 * picking and installing a patch from the manifest and dropping an installed one when it is
 * revoked or all patches are disabled. They also cover skipped downloads and the error codes from
 * store.apply. setUp resets app state, so every test starts with no patch and a manifest URL
 * pointing at an empty server.
 */
package com.storm.moonlight

import android.content.Context
import app.patch.status.PatchStore
import app.patch.status.RemoteControl
import channel.ChannelCache
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RemoteControlTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val store get() = PatchStore(context)

    @Before
    fun setUp() = Patches.reset()

    @Test
    fun startInstallsTheNewestApplicablePatchAndTellsDart() {
        // 1.0.3 targets version code 99 rather than the app's 100, so 1.0.2 is the newest patch
        // that applies.
        Patches.manifest(Patches.patch("1.0.1"), Patches.patch("1.0.2"), Patches.patch("1.0.3", target = 99))
        val activity = launch()
        val deadline = System.currentTimeMillis() + 20000
        // The wait loop polls for up to 20 seconds, because the pending info only appears once the
        // install after launch has finished.
        while (ChannelCache.pendingPatchInfo == null && System.currentTimeMillis() < deadline) Thread.sleep(50)
        assertEquals("1.0.2", store.currentVersion())
        val info = mapOf("version" to "1.0.2", "notify" to true)
        assertEquals(info, ChannelCache.pendingPatchInfo)
        // The onPatchReady call is posted to the main looper and only shows once it runs.
        idle()
        assertEquals(listOf("onPatchReady" to info), activity.told("flutter_patcher"))
    }

    @Test
    fun revokedInstalledPatchIsRolledBackAndRecorded() {
        Patches.setMeta(context, "flutter_patcher.manifest_url", "")
        val activity = launch()
        // fetch installs 1.0.1 after launch; the second fetch revokes it.
        Patches.fetch(Patches.patch("1.0.1"))
        Patches.fetch(Patches.patch("1.0.1"), revoked = listOf("1.0.1"))
        assertEquals("", store.currentVersion())
        assertNull(ChannelCache.pendingPatchInfo)
        assertEquals(listOf("DROPPED_REMOTE_REVOKED"), Patches.statuses())
        idle()
        val status = activity.told("flutter_patcher").last()
        // A remote revocation carries no target version code.
        assertEquals("onPatchStatus" to mapOf("status" to "DROPPED_REMOTE_REVOKED", "targetVersionCode" to null, "appVersionCode" to 100L), status)
    }

    @Test
    fun disableAllDropsTheInstalledPatchAndInstallsNone() {
        Patches.fetch(Patches.patch("1.0.1"))
        Patches.fetch(Patches.patch("1.0.1"), Patches.patch("1.0.2"), disableAll = true)
        assertEquals("", store.currentVersion())
        // disableAll makes every version count as revoked, even 1.0.9, which was never served.
        assertTrue(RemoteControl.isRevoked(context, "1.0.9"))
        // A null count means the server never saw a request for that archive.
        assertEquals(null, Patches.requests["/1.0.2.zip"])
    }

    @Test
    fun candidateNotNewerThanTheInstalledIsKeptOut() {
        Patches.fetch(Patches.patch("1.0.1"), Patches.patch("1.0.2"))
        // The second manifest offers 1.0.1, which is not newer than the installed 1.0.2, and
        // offers 1.0.2 with rollout 0.
        Patches.fetch(Patches.patch("1.0.1"), Patches.patch("1.0.2").put("rollout", 0))
        assertEquals("1.0.2", store.currentVersion())
        assertEquals(null, Patches.requests["/1.0.1.zip"])
    }

    @Test
    fun wifiOnlyPatchWaitsOnAMeteredNetwork() {
        Patches.fetch(Patches.patch("1.0.1").put("wifiOnly", true))
        assertEquals("", store.currentVersion())
        // The wifiOnly patch is neither downloaded nor installed under the test's network.
        assertEquals(null, Patches.requests["/1.0.1.zip"])
    }

    @Test
    fun md5MismatchCountsAndIsSkippedAtThree() {
        // Each fetch downloads the archive and fails the forced wrong checksum until the failure
        // count reaches 3; the fourth fetch skips the download.
        repeat(4) { Patches.fetch(Patches.patch("1.0.1", md5 = "0".repeat(32))) }
        assertEquals(3, RemoteControl.getFailedVersions(context).getInt("1.0.1"))
        assertEquals(3, Patches.requests["/1.0.1.zip"])
        assertEquals("", store.currentVersion())
    }

    @Test
    fun plainHttpOrMissingUrlDoesNothing() {
        Patches.manifest(Patches.patch("1.0.1"))
        // The same URL with http, and later a blank one, must both produce no request.
        Patches.setMeta(context, "flutter_patcher.manifest_url", Patches.url("/manifest.json").replace("https", "http"))
        RemoteControl.start(context)
        Patches.reset()
        Patches.manifest(Patches.patch("1.0.1"))
        Patches.setMeta(context, "flutter_patcher.manifest_url", "")
        RemoteControl.start(context)
        // Gives any background fetch time to reach the server before the request map is checked.
        Thread.sleep(500)
        assertEquals(emptyMap<String, Int>(), Patches.requests)
    }

    @Test
    fun failedManifestFetchStaysInsideTheWorker() {
        var escaped: Throwable? = null
        val before = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> escaped = e }
        try {
            RemoteControl.start(context)
            // Waits for the named worker thread, so any uncaught exception would already have
            // reached the handler.
            Thread.getAllStackTraces().keys.filter { it.name == "flutter-patcher-remote" }.forEach { it.join(20000) }
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before)
        }
        // setUp published no manifest, so this single request got 404.
        assertEquals(1, Patches.requests["/manifest.json"])
        assertNull(escaped)
    }

    @Test
    fun applyRejectsWhatCannotBoot() {
        // Turns the manifest entry into a map and returns the error code from applying it
        // directly.
        fun apply(patch: org.json.JSONObject) = store.apply(patch.keys().asSequence().associateWith { patch.get(it) }).errorCode
        assertEquals("UNSUPPORTED_ABI", apply(Patches.patch("1", Patches.archive(abi = "mips"))))
        assertEquals("ASSET_PACKAGE_INVALID", apply(Patches.patch("2", Patches.archive(assets = false))))
        // Patch 3 carries a signature made over a different archive's bytes.
        assertEquals("SIGNATURE_INVALID", apply(Patches.patch("3").put("signature", Patches.patch("4", Patches.archive(abi = "x86_64k")).getString("signature"))))
        assertEquals("VERSION_CODE_MISMATCH", apply(Patches.patch("5", target = 99)))
        // An empty md5 counts as invalid arguments.
        assertEquals("INVALID_ARGS", apply(Patches.patch("6").put("md5", "")))
        // The server answers 404 for this path.
        assertEquals("DOWNLOAD_FAILED", apply(Patches.patch("7").put("patchUrl", Patches.url("/none.zip"))))
        assertEquals("", store.currentVersion())
    }
}
