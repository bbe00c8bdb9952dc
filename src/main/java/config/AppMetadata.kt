/*
 * Reads values from the app's own package through PackageManager, choosing the API by SDK level.
 * metaString and hostVersionCode turn a missing package into "" or -1, while getSigningSignatures
 * lets NameNotFoundException reach its caller.
 */
package config

import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build

/** Reads the app's own manifest settings and package facts. */
object AppMetadata {
    /** The meta-data value under key, or "" when absent. */
    fun metaString(context: Context, key: String): String = try {
        context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            .metaData?.get(key)?.toString() ?: ""
    } catch (e: PackageManager.NameNotFoundException) {
        ""
    }

    /** The host's version code, or -1 when unknown. */
    fun hostVersionCode(context: Context): Long = try {
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else info.versionCode.toLong()
    } catch (e: PackageManager.NameNotFoundException) {
        -1L
    }

    /** The app's signing certificates, through the API that the SDK level offers. */
    @Suppress("DEPRECATION")
    fun getSigningSignatures(context: Context): List<Signature> {
        val pm = context.packageManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val info = pm.getPackageInfo(context.packageName, PackageManager.GET_SIGNING_CERTIFICATES).signingInfo
            if (info != null) {
                // With several signers, the current signers are returned; with one, the
                // certificate history is returned, which includes earlier certificates from key
                // rotation.
                return (if (info.hasMultipleSigners()) info.apkContentsSigners else info.signingCertificateHistory).toList()
            }
        }
        // Reached below P or when signingInfo is null; null signatures give an empty list.
        return pm.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES).signatures?.toList() ?: emptyList()
    }
}
