/*
 * Installs, describes and removes a hot patch under the app's files directory. apply checks its
 * arguments and the host version code, downloads into a fresh staging directory, checks the MD5
 * and then the RSA signature, extracts the device's libapp.so and the flutter_assets files, writes
 * patch.json, and only then swaps staging in for current. info and integrityFailure let the boot
 * step re-check what is installed. prefs holds boot_failures, boot_reason and boot_version, which
 * rollback clears along with the files.
 */
package app.patch.status

import android.content.Context
import android.os.Build
import android.util.Base64
import config.AppMetadata
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.zip.ZipFile
import org.json.JSONObject

/**
 * The installed patch, in files/flutter_patcher/current: the archive (patch.zip), what was taken
 * from it (lib/<abi>/libapp.so and flutter_assets/), and patch.json with its version, md5,
 * signature and target version code. The signature is SHA256withRSA over the archive, checked
 * with the Base64 X.509 public key of the meta-data flutter_patcher.public_key.
 */
class PatchStore(private val context: Context) {
    private val root = File(context.filesDir, "flutter_patcher")
    private val current = File(root, "current")
    val archive = File(current, "patch.zip")
    val bundle = File(current, "flutter_assets")
    /** Boot failures of the installed patch, kept by the boot step and told by the plugin. */
    val prefs = context.getSharedPreferences("flutter_patcher_store", Context.MODE_PRIVATE)

    /** The installed patch's patch.json, or null when none is installed. */
    fun info(): JSONObject? = try {
        JSONObject(File(current, "patch.json").readText())
    } catch (e: Exception) {
        null
    }

    /** The installed patch version, "" when no patch is installed. */
    fun currentVersion(): String = info()?.optString("version") ?: ""

    /** Deletes the installed patch. */
    fun rollback() {
        current.deleteRecursively()
        prefs.edit().remove("boot_failures").remove("boot_reason").remove("boot_version").commit()
    }

    fun apply(args: Map<String, Any?>): ApplyResult {
        val version = args["version"] as? String ?: ""
        val url = args["patchUrl"] as? String ?: ""
        val md5 = args["md5"] as? String ?: ""
        val signature = args["signature"] as? String ?: ""
        // A missing or non-numeric target becomes -1, and the target must equal the host exactly:
        // a patch for 42 on host 43 fails with VERSION_CODE_MISMATCH.
        val target = (args["targetVersionCode"] as? Number)?.toLong() ?: -1L
        if (version.isEmpty() || url.isEmpty() || md5.isEmpty()) return fail("INVALID_ARGS", "version, patchUrl and md5 are required")
        val host = AppMetadata.hostVersionCode(context)
        if (target != host) return fail("VERSION_CODE_MISMATCH", "patch targets $target, host is $host")
        val staging = File(root, "staging")
        // Wiping staging first clears leftovers of an earlier failed attempt, since the failure
        // returns leave staging as it was.
        staging.deleteRecursively()
        staging.mkdirs()
        val file = File(staging, archive.name)
        try {
            download(url, file)
        } catch (e: IOException) {
            return fail("DOWNLOAD_FAILED", e.toString())
        }
        // The whole archive is read into memory once, and both checks use those same bytes.
        val bytes = file.readBytes()
        val actualMd5 = md5(bytes)
        if (!actualMd5.equals(md5, ignoreCase = true)) return fail("MD5_MISMATCH", "archive md5 is $actualMd5")
        if (!verify(bytes, signature)) return fail("SIGNATURE_INVALID", "signature does not match the archive")
        try {
            ZipFile(file).use { zip ->
                val abi = Build.SUPPORTED_ABIS.firstOrNull { zip.getEntry("lib/$it/libapp.so") != null }
                    ?: return fail("UNSUPPORTED_ABI", "no libapp.so for ${Build.SUPPORTED_ABIS.joinToString()}")
                // Only the chosen ABI's library and the files under flutter_assets are extracted;
                // other ABIs and other entries stay in the archive.
                val entries = zip.entries().toList().filter {
                    !it.isDirectory && (it.name == "lib/$abi/libapp.so" || it.name.startsWith("flutter_assets/"))
                }
                if (entries.none { it.name.startsWith("flutter_assets/") }) return fail("ASSET_PACKAGE_INVALID", "no flutter_assets")
                for (entry in entries) {
                    val out = File(staging, entry.name)
                    out.parentFile?.mkdirs()
                    zip.getInputStream(entry).use { input -> out.outputStream().use { input.copyTo(it) } }
                }
            }
        } catch (e: IOException) {
            return fail("ASSET_PACKAGE_INVALID", e.toString())
        }
        File(staging, "patch.json").writeText(
            JSONObject().put("version", version).put("md5", md5).put("signature", signature)
                .put("targetVersionCode", target).toString(),
        )
        // rollback removes current so the rename has an empty target, and resets the boot counters
        // for the new patch; if the rename then fails, no patch is left installed.
        rollback()
        if (!staging.renameTo(current)) return fail("INSTALL_FAILED", "could not move the patch in place")
        return ApplyResult.SUCCESS
    }

    /** The integrity failure of the installed patch, or null when its md5 and signature hold. */
    fun integrityFailure(info: JSONObject): String? {
        // A missing archive counts as an MD5 mismatch, and the signature is checked only after the
        // MD5 holds.
        val bytes = if (archive.isFile) archive.readBytes() else null
        return when {
            bytes == null || !md5(bytes).equals(info.optString("md5"), ignoreCase = true) -> "DROPPED_MD5_MISMATCH"
            !verify(bytes, info.optString("signature")) -> "DROPPED_SIGNATURE_INVALID"
            else -> null
        }
    }

    private fun download(url: String, file: File) {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 10000
            connection.readTimeout = 30000
            // Any status outside 2xx becomes an IOException, which apply reports as
            // DOWNLOAD_FAILED.
            if (connection.responseCode !in 200..299) throw IOException("HTTP ${connection.responseCode}")
            connection.inputStream.use { input -> file.outputStream().use { input.copyTo(it) } }
        } finally {
            connection.disconnect()
        }
    }

    private fun md5(bytes: ByteArray): String =
        MessageDigest.getInstance("MD5").digest(bytes).joinToString("") { "%02x".format(it) }

    /**
     * Any exception, such as a missing or malformed key or signature, makes the result false
     * instead of reaching the caller.
     */
    private fun verify(bytes: ByteArray, signature: String): Boolean = try {
        val key = KeyFactory.getInstance("RSA").generatePublic(
            X509EncodedKeySpec(Base64.decode(AppMetadata.metaString(context, "flutter_patcher.public_key"), Base64.DEFAULT)),
        )
        Signature.getInstance("SHA256withRSA").run {
            initVerify(key)
            update(bytes)
            verify(Base64.decode(signature, Base64.DEFAULT))
        }
    } catch (e: Exception) {
        false
    }

    private fun fail(code: String, message: String) = ApplyResult(code, message, false)
}
