/*
 * Calls the app's native method channels through the helpers in Dart.kt and checks the replies and
 * their side effects. The cases cover the device id and memory class, launcher icon switching, AES
 * decryption with three key forms, the signing certificate digest, opening a file through the
 * FileProvider, and copying a file to public Downloads. Successful replies arrive as one-element
 * lists holding the result.
 */
package com.storm.moonlight

import android.app.ActivityManager
import android.content.ContentUris
import android.content.Intent
import android.content.pm.Signature
import android.provider.MediaStore
import android.provider.Settings
import android.util.Base64
import android.webkit.MimeTypeMap
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivityManager

@RunWith(RobolectricTestRunner::class)
class NativeChannelsTest {
    private val activity = launch()

    @Test
    fun androidIdAndMemoryClass() {
        Settings.Secure.putString(activity.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3")
        assertEquals(listOf("a1b2c3"), activity.call(0, "getAndroidId"))
        (shadowOf(activity.getSystemService(ActivityManager::class.java)) as ShadowActivityManager).setMemoryClass(192)
        assertEquals(listOf(192), activity.call(0, "getProcessMemoryClass"))
    }

    @Test
    fun changeIconSwitchesTheLauncherEntry() {
        assertEquals(listOf("tk"), activity.call(0, "getCurrentIcon"))
        assertEquals(listOf(null), activity.call(0, "changeIcon", mapOf("name" to "as")))
        val launchers = activity.packageManager.queryIntentActivities(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(activity.packageName), 0,
        )
        // After the switch, only SaActivity answers the launcher query, so the previous entry was
        // turned off.
        assertEquals(listOf("com.storm.moonlight.SaActivity"), launchers.map { it.activityInfo.name })
        assertEquals(listOf("as"), activity.call(0, "getCurrentIcon"))
    }

    @Test
    fun decryptAesEcbWithEachKeyForm() {
        val plain = "secret text".toByteArray()
        fun encrypt(key: ByteArray) = Cipher.getInstance("AES/ECB/PKCS5Padding")
            .apply { init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES")) }.doFinal(plain)
        // The reply is a list whose first element is either the plain bytes or an error code
        // string.
        fun decrypt(bytes: ByteArray, key: String) =
            (activity.call(0, "decryptAesEcb", mapOf("bytes" to bytes, "key" to key)) as List<*>)
        val raw = "0123456789abcdef"
        // A 16-character key is used as its own bytes.
        assertEquals(String(plain), String(decrypt(encrypt(raw.toByteArray()), raw)[0] as ByteArray))
        val b64 = ByteArray(16) { it.toByte() }
        // With the b64: prefix, the rest is Base64-decoded into the key bytes.
        val b64Key = "b64:" + Base64.encodeToString(b64, Base64.NO_WRAP)
        assertEquals(String(plain), String(decrypt(encrypt(b64), b64Key)[0] as ByteArray))
        val long = "a longer passphrase"
        // Any other key is hashed with SHA-1 and cut to 16 bytes; here it is a 19-character
        // phrase.
        val hashed = MessageDigest.getInstance("SHA-1").digest(long.toByteArray()).copyOf(16)
        assertEquals(String(plain), String(decrypt(encrypt(hashed), long)[0] as ByteArray))
        // Decrypting with the wrong key gives an error code instead of bytes.
        assertEquals("DECRYPT_ERROR", decrypt(encrypt(hashed), raw)[0])
        // A missing bytes entry is rejected before any decryption.
        assertEquals("INVALID_ARGS", (activity.call(0, "decryptAesEcb", mapOf("key" to raw)) as List<*>)[0])
    }

    @Test
    fun checkSignatureDigestsTheSigningCertificate() {
        val cert = "test certificate".toByteArray()
        shadowOf(activity.packageManager).getInternalMutablePackageInfo(activity.packageName).signatures = arrayOf(Signature(cert))
        // The expected digest is uppercase hex of SHA-256 over the certificate bytes.
        val digest = MessageDigest.getInstance("SHA-256").digest(cert).joinToString("") { "%02X".format(it) }
        val reply = (activity.call(0, "checkSignature") as List<*>)[0] as Map<*, *>
        assertEquals(listOf(digest), reply["actual"])
        // The reply lists the actual digest and, for this certificate, ok is false.
        assertEquals(false, reply["ok"])
    }

    @Test
    fun openFileViewsThroughTheFileProvider() {
        // Without this mapping, the shadow MIME map has no type for pdf to put on the intent.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf")
        val file = File(activity.filesDir, "doc.pdf").apply { writeText("%PDF") }
        assertEquals(listOf(true), activity.call(0, "openFile", mapOf("path" to file.path)))
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/pdf", intent.type)
        assertEquals("com.storm.moonlight.fileprovider", intent.data!!.authority)
        // Reading through the content URI returns the file's text, so the provider serves the real
        // file.
        assertEquals("%PDF", activity.contentResolver.openInputStream(intent.data!!)!!.reader().readText())
        assertEquals(listOf(false), activity.call(0, "openFile", mapOf("path" to File(activity.filesDir, "none.pdf").path)))
    }

    @Test
    fun saveToPublicDownloads() {
        val saved = ByteArrayOutputStream()
        // Registering an output stream for row 1 captures what the app writes to the Downloads
        // entry it inserts.
        val uri = ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 1)
        shadowOf(activity.contentResolver).registerOutputStream(uri, saved)
        val source = File(activity.cacheDir, "report.txt").apply { writeText("report body") }
        val reply = (activity.call(2, "saveToPublicDownloads", mapOf("sourcePath" to source.path, "fileName" to "report.txt")) as List<*>)[0] as Map<*, *>
        assertEquals(mapOf("ok" to true, "path" to uri.toString()), reply)
        assertEquals("report body", saved.toString())
        // A source that does not exist gives ok false and a null path rather than an error entry.
        assertEquals(mapOf("ok" to false, "path" to null), (activity.call(2, "saveToPublicDownloads", mapOf("sourcePath" to "/none", "fileName" to "x")) as List<*>)[0])
        assertEquals(mapOf("ok" to false, "error" to "invalid arguments"), (activity.call(2, "saveToPublicDownloads", mapOf("fileName" to "x")) as List<*>)[0])
    }
}
