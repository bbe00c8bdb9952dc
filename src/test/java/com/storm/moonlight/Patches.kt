/*
 * A test fixture that serves patch archives and manifests over local https and resets the app's
 * patch state. Patch bodies go into files by URL path, and the server answers from that map and
 * counts each path in requests. reset clears both maps and points the app's metadata at this
 * server and key. patch signs and registers an archive, manifest publishes the list, and fetch
 * runs the app's manifest fetch on the calling thread.
 */
package com.storm.moonlight

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.util.Base64
import app.patch.status.PatchTelemetry
import app.patch.status.RemoteControl
import channel.ChannelCache
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.Signature
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.net.ssl.HttpsURLConnection
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A local https server on 127.0.0.1 that the app trusts, serving patches and manifests. */
object Patches {
    /**
     * One RSA pair serves the whole run: reset gives the app the public key, and patch signs with
     * the private one.
     */
    private val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.genKeyPair()
    val files = ConcurrentHashMap<String, ByteArray>()
    val requests = ConcurrentHashMap<String, Int>()
    /**
     * Built on the first use of url; it also replaces the default socket factory for
     * HttpsURLConnection so that the app trusts this certificate.
     */
    private val server: HttpsServer by lazy {
        val held = HeldCertificate.Builder().addSubjectAlternativeName("127.0.0.1").build()
        HttpsURLConnection.setDefaultSSLSocketFactory(
            HandshakeCertificates.Builder().addTrustedCertificate(held.certificate).build().sslSocketFactory(),
        )
        // Port 0 lets the system pick a free port, which url reads back.
        HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            httpsConfigurator = HttpsConfigurator(HandshakeCertificates.Builder().heldCertificate(held).build().sslContext())
            createContext("/") { exchange ->
                val path = exchange.requestURI.path
                requests.merge(path, 1, Int::plus)
                val body = files[path]
                // A missing path gets 404 with -1, meaning no body; otherwise the reply is 200
                // with the exact length.
                exchange.sendResponseHeaders(if (body == null) 404 else 200, if (body == null) -1 else body.size.toLong())
                body?.let { exchange.responseBody.write(it) }
                exchange.close()
            }
            start()
        }
    }

    fun url(path: String) = "https://127.0.0.1:${server.address.port}$path"

    /** Fresh app state: settings pointing at this server and the app's key, nothing cached. */
    fun reset(context: Context = RuntimeEnvironment.getApplication()) {
        files.clear()
        requests.clear()
        setMeta(context, "flutter_patcher.public_key", Base64.encodeToString(keys.public.encoded, Base64.NO_WRAP))
        setMeta(context, "flutter_patcher.manifest_url", url("/manifest.json"))
        ChannelCache.pendingPatchInfo = null
        ChannelCache.onPending = null
        PatchTelemetry.listener = null
        // Reflection sets RemoteControl's started flag back to false between tests.
        RemoteControl::class.java.getDeclaredField("started").apply { isAccessible = true }.setBoolean(RemoteControl, false)
    }

    fun setMeta(context: Context, key: String, value: String) {
        // Edits the package info's metadata Bundle in place, creating it when absent, so the app
        // reads the new value.
        val info = shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).applicationInfo!!
        (info.metaData ?: Bundle().also { info.metaData = it }).putString(key, value)
    }

    fun archive(abi: String = Build.SUPPORTED_ABIS[0], assets: Boolean = true) = ByteArrayOutputStream().also { out ->
        ZipOutputStream(out).use { zip ->
            zip.putNextEntry(ZipEntry("lib/$abi/libapp.so")); zip.write("aot".toByteArray())
            // Passing assets = false leaves out the asset manifest, giving an archive without an
            // asset package.
            if (assets) { zip.putNextEntry(ZipEntry("flutter_assets/AssetManifest.json")); zip.write("{}".toByteArray()) }
        }
    }.toByteArray()

    /** Serves the archive and returns its manifest entry. */
    fun patch(version: String, bytes: ByteArray = archive(), md5: String? = null, target: Long = 100) = JSONObject()
        .put("version", version).put("patchUrl", url("/$version.zip")).put("applicationId", "com.storm.moonlight")
        .put("md5", md5 ?: MessageDigest.getInstance("MD5").digest(bytes).joinToString("") { "%02x".format(it) })
        .put("signature", Base64.encodeToString(Signature.getInstance("SHA256withRSA").run {
            initSign(keys.private); update(bytes); sign()
        }, Base64.NO_WRAP))
        .put("targetVersionCode", target).put("rollout", 100).put("notify", true)
        .also { files["/$version.zip"] = bytes }

    fun manifest(vararg patches: JSONObject, revoked: List<String> = emptyList(), disableAll: Boolean = false): String {
        // Replaces any earlier manifest; revoked and disableAll go in beside the patch list.
        files["/manifest.json"] = JSONObject().put("disableAll", disableAll).put("revoked", JSONArray(revoked))
            .put("patches", JSONArray(patches.toList())).toString().toByteArray()
        return url("/manifest.json")
    }

    /**
     * Tests assert store and request state right after this returns, relying on the fetch
     * finishing within the call.
     */
    fun fetch(vararg patches: JSONObject, revoked: List<String> = emptyList(), disableAll: Boolean = false) =
        RemoteControl.fetchManifest(RuntimeEnvironment.getApplication(), manifest(*patches, revoked = revoked, disableAll = disableAll))

    /**
     * Status strings of the app's history, in the order the history returns them.
     */
    fun statuses() = PatchTelemetry.history(RuntimeEnvironment.getApplication())
        .let { h -> (0 until h.length()).map { h.getJSONObject(it).getString("status") } }
}
