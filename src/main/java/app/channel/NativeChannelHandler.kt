/*
 * Answers Flutter method-channel calls for the host activity, with the constructor's mode choosing
 * one of three method sets. Mode 0 covers device and app utilities: Android ID, memory class,
 * switching launcher icons, AES decryption, signing-certificate check and opening files. Mode 1
 * reads a channel string from the installed APK and keeps it in ChannelCache.channel, so the APK
 * is parsed only while that field is null. Every other mode copies a local file into the public
 * Downloads collection. The current icon is never stored here; it is read back from whichever
 * launcher component the package manager reports as enabled.
 */
package app.channel

import android.app.ActivityManager
import android.content.ComponentName
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.provider.Settings
import android.util.Base64
import android.util.Log
import android.webkit.MimeTypeMap

import androidx.core.content.FileProvider

import apkreader.ApkChannelReader

import apksigning.ApkSignatureNotFoundException

import channel.ChannelCache

import com.storm.moonlight.MainActivity

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.UnsupportedEncodingException
import java.nio.ByteBuffer
import java.nio.charset.Charset
import java.security.MessageDigest

import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

import config.AppMetadata

/**
 * activity supplies the content resolver, package manager and context used by every branch below.
 */
class NativeChannelHandler(val activity: MainActivity, val mode: Int) : MethodChannel.MethodCallHandler {
    /**
     * Values 0 and 1 pick their own handler, and every other value, negatives included, falls
     * through to the public-downloads handler.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) = when (mode) {
        0 -> onBasicMethodCall(call, result)
        1 -> handleChannelMethodCall(call, result)
        else -> onPublicDownloadsMethodCall(call, result)
    }

    private fun onBasicMethodCall(call: MethodCall, result: MethodChannel.Result) {
        val TAG = "MainActivity"
        when (call.method) {
            "getAndroidId" -> {
                // A thrown exception and a null setting both become an empty string, so the Dart
                // side always receives a String and never an error.
                val id = try {
                    Settings.Secure.getString(
                        activity.contentResolver,
                        Settings.Secure.ANDROID_ID,
                    ) ?: ""
                } catch (e: Exception) {
                    Log.e(TAG, "read ANDROID_ID failed", e)
                    ""
                }
                result.success(id)
            }

            "getProcessMemoryClass" -> {
                // memoryClass is the approximate per-app heap limit in megabytes for this device.
                val am =
                    activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                result.success(am.memoryClass)
            }

            "getCurrentIcon" -> {
                val pm = activity.packageManager
                // Only launcher activities of this package are queried, and disabled components
                // are not returned by default, so the first match is treated as the icon currently
                // in use.
                val queryIntent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(activity.packageName)
                val list = pm.queryIntentActivities(queryIntent, 0)
                // Matching uses contains and stops at the first hit, so order decides ties; for
                // example "a.b.RedActivity" gives "red", an empty query gives "tk", and both
                // DpgjActivity and any unmatched name give "ds".
                val iconType = if (list.isEmpty()) {
                    "tk"
                } else {
                    val name = list.first().activityInfo.name
                    when {
                        name.contains("MainActivity") -> "tk"
                        name.contains("KuaiActivity") -> "ks"
                        name.contains("XiguaActivity") -> "xg"
                        name.contains("SaActivity") -> "as"
                        name.contains("TxActivity") -> "tx"
                        name.contains("RedActivity") -> "red"
                        name.contains("DpgjActivity") -> "ds"
                        else -> "ds"
                    }
                }
                result.success(iconType)
            }

            "changeIcon" -> {
                // A null or empty name answers null at once and leaves every component untouched.
                val iconType = call.argument<Any>("name") as String?
                if (iconType.isNullOrEmpty()) {
                    result.success(null)
                    return
                }

                // 启用目标 launcher alias，禁用当前入口
                val pm = activity.packageManager
                // Same launcher query as getCurrentIcon, so the first entry is the alias that is
                // active now.
                val queryIntent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(activity.packageName)
                val list = pm.queryIntentActivities(queryIntent, 0)
                if (!list.isEmpty()) {
                    val resolveInfo = list.first()

                    // Unknown codes, including "tk" and "ds", select MainActivity.
                    val activityName = when (iconType) {
                        "ks" -> "KuaiActivity"
                        "xg" -> "XiguaActivity"
                        "as" -> "SaActivity"
                        "tx" -> "TxActivity"
                        "red" -> "RedActivity"
                        else -> "MainActivity" // 默认
                    }

                    // If the active entry already contains the target name, nothing changes.
                    if (!resolveInfo.activityInfo.name.contains(activityName)) {
                        // The prefix keeps the trailing dot: "a.b.KuaiActivity" gives "a.b.", so a
                        // switch to "red" enables "a.b.RedActivity".
                        val pkg = resolveInfo.activityInfo.name.substring(
                            0,
                            resolveInfo.activityInfo.name.lastIndexOf(".") + 1
                        )
                        // The new entry is enabled before the old one is disabled, so at no point
                        // are both launcher entries off; DONT_KILL_APP keeps the running process
                        // alive through the change.
                        pm.setComponentEnabledSetting(
                            ComponentName(activity, "$pkg$activityName"),
                            PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                            PackageManager.DONT_KILL_APP
                        )
                        pm.setComponentEnabledSetting(
                            ComponentName(activity, resolveInfo.activityInfo.name),
                            PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                            PackageManager.DONT_KILL_APP
                        )
                    }
                }
                // Answers null whether or not a switch happened, including when no launcher entry
                // was found.
                result.success(null)
            }

            "decryptAesEcb" -> {
                val bytes = call.argument<Any>("bytes") as ByteArray?
                val key = call.argument<Any>("key") as String?
                if (bytes == null || key == null) {
                    // Both arguments are required; a missing one gives INVALID_ARGS rather than an
                    // attempt to decrypt.
                    result.error("INVALID_ARGS", "bytes and key required", null)
                    return
                }
                try {
                    // With a "b64:" prefix, the rest is Base64-decoded and used as the key, and a
                    // decoded length AES rejects throws into DECRYPT_ERROR. Otherwise a key that
                    // encodes to exactly 16 bytes is used raw. Any other key is hashed: "abc" is 3
                    // bytes, so its 20-byte SHA-1 digest is cut to the first 16.
                    val keyBytes = when {
                        key.startsWith("b64:") -> Base64.decode(
                            key.substring(4),
                            Base64.DEFAULT,
                        )

                        key.toByteArray().size == 16 -> key.toByteArray()
                        else -> MessageDigest.getInstance("SHA-1")
                            .digest(key.toByteArray())
                            .copyOf(16)
                    }
                    // With PKCS5 padding, the input must be a multiple of 16 bytes and must end in
                    // valid padding; otherwise doFinal throws and the message is returned as
                    // DECRYPT_ERROR.
                    val cipher = Cipher.getInstance("AES/ECB/PKCS5Padding")
                    cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(keyBytes, "AES"))
                    result.success(cipher.doFinal(bytes))
                } catch (e: Exception) {
                    result.error("DECRYPT_ERROR", e.message, null)
                }
            }

            "checkSignature" -> {
                val actual = try {
                    val infos = AppMetadata.getSigningSignatures(activity)
                    // Each signature becomes a 64-character uppercase hex SHA-256 digest.
                    val digests = infos.map { info ->
                        val md = MessageDigest.getInstance("SHA-256")
                        val dig = md.digest(info.toByteArray())
                        // %02X formats a negative byte as unsigned, so -1 becomes "FF" and 10
                        // becomes "0A".
                        dig.joinToString("") { "%02X".format(it) }
                    }
                    digests
                } catch (e: Exception) {
                    Log.e("AppIntegrity", "read signing certificate failed", e)
                    // A failure to read the certificates yields an empty list, so ok comes out
                    // false instead of the call failing.
                    emptyList()
                }
                val expect = "A339856C7C3342E82C226F8B587EC996F6C99224B81D78C8EB7D7471CD29213A"
                // With several signers, one matching digest is enough for ok to be true.
                val ok = expect in actual
                if (!ok) {
                    Log.w("AppIntegrity", "signing certificate mismatch: expected=$expect actual=$actual")
                }
                // The map is returned whether the check passed or not; what to do on a mismatch is
                // left to the caller.
                val map = mapOf(
                    "expected" to expect,
                    "actual" to actual,
                    "ok" to ok,
                )
                result.success(map)
            }


            "openFile" -> {
                val path = call.argument<Any>("path") as String?
                val mimeType = call.argument<Any>("mimeType") as String?
                var opened = false

                if (!path.isNullOrBlank()) {
                    if (path.startsWith("content://")) {
                        val uriFile = Uri.parse(path)
                        val mimetype = activity.contentResolver.getType(uriFile)
                            ?: mimeType?.takeIf { it.isNotBlank() }
                            ?: "*/*"
                        // NEW_TASK lets the viewer start as its own task, and the read grant lets
                        // it open the URI.
                        val intent =
                            Intent(Intent.ACTION_VIEW).setDataAndType(uriFile, mimetype)
                                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        try {
                            activity.startActivity(intent)
                            // opened turns true only when startActivity returns, so a missing
                            // handler app leaves it false.
                            opened = true
                        } catch (e: Exception) {
                            opened = false
                        }
                    } else {
                        val file = File(path)
                        // A path that does not exist or names a directory gets no intent and
                        // answers false.
                        if (file.exists() && file.isFile) {
                            // The authority is the package name plus ".fileprovider", and the
                            // shared URI is built from it.
                            val uri = FileProvider.getUriForFile(
                                activity,
                                "${activity.packageName}.fileprovider",
                                file
                            )
                            // MimeTypeMap 优先，失败时回退到入参 mimeType
                            val extension = file.name.substringAfterLast('.', "")
                                .lowercase()
                            val mimeFromExt = extension.takeIf { it.isNotBlank() }
                                ?.let { MimeTypeMap.getSingleton().getMimeTypeFromExtension(it) }
                            val mime =
                                mimeFromExt ?: mimeType?.takeIf { it.isNotBlank() } ?: "*/*"
                            val intent = Intent(Intent.ACTION_VIEW).setDataAndType(
                                uri,
                                mime
                            )
                                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            try {
                                activity.startActivity(intent)
                                opened = true
                            } catch (e: Exception) {
                                opened = false
                            }
                        }
                    }
                }
                // False covers a blank path, a missing file and a failed launch alike.
                result.success(opened)
            }

            else -> result.notImplemented()
        }
    }

    private fun handleChannelMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "getChannel" -> {
                // A cached empty string is non-null, so a failed lookup is also cached and never
                // retried.
                if (ChannelCache.channel == null) {
                    // sourceDir is the path of the installed base APK.
                    val sourceDir = try {
                        activity.applicationInfo?.sourceDir
                    } catch (e: Throwable) {
                        e.printStackTrace()
                        null
                    }
                    val apkFile = File(sourceDir)

                    System.out.println("try to read channel info from apk : " + apkFile.absolutePath)

                    // 从 APK 签名块中读取渠道号（V2）
                    var channel = if (apkFile != null && apkFile.exists() && apkFile.isFile()) {
                        var byteValue =
                            if (apkFile != null && apkFile.exists() && apkFile.isFile()) {
                                var map = if (apkFile != null && apkFile.exists() && apkFile.isFile()) {
                                    var map = if (apkFile != null && apkFile.exists() && apkFile.isFile()) {
                                        try {
                                            // An IOException and a missing signing block both
                                            // leave the map null, which ends in an empty channel.
                                            ApkChannelReader.getIdValueMap(ApkChannelReader.getApkSigningBlock(apkFile))
                                        } catch (e: IOException) {
                                            e.printStackTrace()
                                            null
                                        } catch (e: ApkSignatureNotFoundException) {
                                            System.out.println("APK : " + apkFile.absolutePath + " not have apk signature block")
                                            null
                                        }
                                    } else {
                                        null
                                    }

                                    System.out.println("getByteBufferValueById , destApk " + apkFile.absolutePath + " IdValueMap = " + map)

                                    // The value is cast to a ByteBuffer; an absent id gives null.
                                    var byteBufferValue = map?.get(-2012129793)
                                    byteBufferValue as ByteBuffer?
                                } else {
                                    null
                                }
                                System.out.println("getByteValueById , id = -2012129793 , value = " + map)

                                // Here map holds the ByteBuffer, and only its visible bytes are
                                // copied: with arrayOffset 0, position 8 and limit 20, the copy is
                                // 12 bytes.
                                var bytes = if (map != null) {
                                    map.array().copyOfRange(
                                        map.arrayOffset() + map.position(),
                                        map.arrayOffset() + map.limit()
                                    )
                                } else {
                                    null
                                }
                                bytes
                            } else {
                                null
                            }
                        try {
                            if (byteValue != null && byteValue.size > 0) {
                                // The trim drops spaces and control characters at both ends, and
                                // an empty array gives "".
                                String(byteValue, Charset.forName("UTF-8")).trim { it <= ' ' }
                            } else {
                                ""
                            }
                        } catch (e: UnsupportedEncodingException) {
                            e.printStackTrace()
                            ""
                        }

                    } else {
                        ""
                    }
                    Log.i("ChannelReaderUtil", "getChannelByV2 , channel = " + channel)



                    // The ZIP-comment route runs only when the V2 route produced an empty string;
                    // any exception leaves the channel at "".
                    if (channel.isEmpty()) { //通过V1签名方案获取
                        val v1SourceDir = try {
                            activity.applicationInfo?.sourceDir
                        } catch (e: Throwable) {
                            e.printStackTrace()
                            null
                        }
                        var apkFile = File(v1SourceDir)
                        channel = ""
                        try {
                            channel = ApkChannelReader.readChannelFromZipComment(apkFile)
                        } catch (e: Exception) {
                            System.out.println("APK : " + apkFile.absolutePath + " not have channel info from Zip Comment")
                        }
                        Log.i("ChannelReaderUtil", "getChannelByV1 , channel = " + channel)
                    }
                    // The result, even "", is stored so that later calls skip all APK parsing.
                    ChannelCache.channel = channel
                }
                // Returns "" when the cache is null.
                val v = ChannelCache.channel ?: ""
                result.success(v)
            }

            else -> result.notImplemented()
        }
    }

    private fun onPublicDownloadsMethodCall(call: MethodCall, result: MethodChannel.Result) {
        val TAG = "MainActivity"
        when (call.method) {
            "saveToPublicDownloads" -> {
                val sourcePath = call.argument<Any>("sourcePath") as String?
                var fileName = call.argument<Any>("fileName") as String?
                val mimeType = call.argument<Any>("mimeType") as String?

                if (sourcePath.isNullOrBlank() || fileName.isNullOrBlank()) {
                    // A missing source path or file name is the only failure that carries an error
                    // text; the others return only ok and path.
                    result.success(hashMapOf("ok" to false, "error" to "invalid arguments"))
                    return
                }

                val srcFile = File(sourcePath)
                // A missing source, or one that is a directory, answers ok false without touching
                // storage.
                if (!srcFile.exists() || !srcFile.isFile) {
                    result.success(
                        hashMapOf(
                            "ok" to false,
                            "path" to null
                        )
                    )
                    return
                }

                if (fileName.isBlank()) {
                    fileName = "download_${System.currentTimeMillis()}"
                }

                var outPath: String? = null
                // On Q and later the file goes through the MediaStore Downloads collection; older
                // versions write straight into the public directory.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    val resolver = activity.applicationContext.contentResolver
                    val values = ContentValues().apply {
                        put(MediaStore.Downloads.DISPLAY_NAME, fileName)
                        put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
                        // IS_PENDING 1 keeps the new row hidden from other apps until the copy
                        // finishes.
                        put(MediaStore.Downloads.IS_PENDING, 1)
                        val dot = fileName.lastIndexOf('.')
                        // The caller's type wins; otherwise the text after the last dot is mapped,
                        // so "a.tar.gz" uses "gz". A name ending in a dot gets no MIME_TYPE
                        // column.
                        val mt = when {
                            !mimeType.isNullOrBlank() -> mimeType
                            dot >= 0 && dot < fileName.length - 1 -> MimeTypeMap.getSingleton()
                                .getMimeTypeFromExtension(
                                    fileName.substring(dot + 1).lowercase()
                                )

                            else -> null
                        }
                        if (!mt.isNullOrBlank()) put(MediaStore.Downloads.MIME_TYPE, mt)
                    }
                    // A null URI skips the copy, leaving outPath null and ok false.
                    val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
                    if (uri != null) {
                        try {
                            // use closes the stream before the row is marked done; a null stream
                            // throws into the catch below.
                            resolver.openOutputStream(uri).use { out ->
                                if (out == null) throw IOException("openOutputStream returned null")
                                FileInputStream(srcFile).use { input -> input.copyTo(out) }
                            }
                            // The values are cleared so the update only clears IS_PENDING and does
                            // not resend the name or path.
                            values.clear()
                            values.put(MediaStore.Downloads.IS_PENDING, 0)
                            resolver.update(uri, values, null, null)
                            // On this route the path returned is the content URI string, not a
                            // filesystem path.
                            outPath = uri.toString()
                        } catch (e: Exception) {
                            // A failed copy deletes the pending row, so no partial download stays
                            // listed.
                            resolver.delete(uri, null, null)
                            Log.e(TAG, "saveToPublicDownloadsByMediaStore failed", e)
                        }
                    }
                } else {
                    try {
                        val dir =
                            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                        // A Downloads directory that is missing and cannot be created answers ok
                        // false at once.
                        if (!dir.exists() && !dir.mkdirs()) {
                            result.success(
                                hashMapOf(
                                    "ok" to false,
                                    "path" to null
                                )
                            )
                            return
                        }
                        // The target file is chosen by MainActivity.resolveDownloadFile from the
                        // directory and the requested name.
                        val target = MainActivity.resolveDownloadFile(dir, fileName)
                        FileInputStream(srcFile).use { input ->
                            FileOutputStream(target).use { output -> input.copyTo(output) }
                        }
                        // On older versions the path returned is an absolute filesystem path.
                        outPath = target.absolutePath
                    } catch (e: Exception) {
                        Log.e(TAG, "saveToPublicDownloadsLegacy failed", e)
                    }
                }

                // ok is derived only from whether either route produced a path.
                result.success(hashMapOf("ok" to (outPath != null), "path" to outPath))
            }

            else -> result.notImplemented()
        }
    }
}
