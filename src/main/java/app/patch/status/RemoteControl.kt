/*
 * Remote kill-switch and patch-delivery polling: start launches one background thread per process
 * that downloads an HTTPS JSON manifest. fetchManifest stores its disableAll flag and revoked list
 * in a private SharedPreferences file, deletes an installed patch that is now revoked, then picks
 * the newest applicable, non-failed, in-rollout patch and hands it to PatchStore.apply. That
 * preferences file is shared state: isRevoked, the failure counts and the install id all read it,
 * so rollbackIfRevoked can act synchronously before patch load using only what an earlier fetch
 * stored. A successful apply only records pending info in ChannelCache, and the patch takes effect
 * after restart.
 */
package app.patch.status

import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.util.Log
import channel.ChannelCache
import config.AppMetadata
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * 远程紧急熔断轮询。拉一份极小的 JSON：
 * ```
 * {
 *   "disableAll": false,                 // true = 全量熔断，不再下发新补丁，已装的立即删除、下次启动走基线
 *   "revoked": ["1.0.7", "1.0.9"],       // 被点名撤销的补丁版本号
 *   "patches": [                         // 可选：远程下发新补丁，越靠后越新
 *     {
 *       "version": "1.0.10",
 *       "patchUrl": "https://.../1.0.10.patch.jar",
 *       "md5": "...", "signature": "...",
 *       "appKey": "...", "applicationId": "...", // 与本机 app_key 匹配，未填 appKey 时比对包名
 *       "targetVersionCode": 100,           // 须等于本机 versionCode
 *       "rollout": 100,                     // 灰度百分比
 *       "wifiOnly": false,                  // true = 仅在不计流量的网络下安装
 *       "notify": false                     // 随就绪信息一并交给监听方
 *     }
 *   ]
 * }
 * ```
 * 启动拉一次；已装补丁被 revoked 命中时，进程内立即撤销并删除补丁。
 */
internal object RemoteControl {

    private const val TAG = "FlutterPatcher/Remote"

    /**
     * Name of the SharedPreferences file holding disable_all, revoked_versions, failed_versions
     * and install_id.
     */
    private const val PREFS = "flutter_patcher_remote"

    /**
     * Set by the first start call, so later calls return at once and only one fetch thread is
     * launched per process.
     */
    @Volatile
    private var started = false

    // 同一版本累计失败达到此次数后不再尝试安装。
    private const val FAIL_THRESHOLD = 3

    /** 计入失败次数的错误码：补丁包/签名/环境问题。 */
    private val FATAL_FAILURE_CODES = setOf(
        "MD5_MISMATCH", "SIGNATURE_INVALID", "ASSET_PACKAGE_INVALID", "UNSUPPORTED_ABI", "INVALID_ARGS",
    )

    /**
     * 纯本地、同步，在加载补丁前调用：盘上有补丁且命中远程撤销（或全量熔断）→ 立即回滚并删除补丁、
     * 上报，返回 true。否则返回 false，不动任何东西。网络拉清单在 start 里。
     */
    fun rollbackIfRevoked(context: Context): Boolean {
        val store = PatchStore(context)
        val version = store.currentVersion()
        // An empty version means no patch is on disk. isRevoked also returns true for every
        // version while the stored disable_all flag is set, so a kill-switch saved by an earlier
        // fetch rolls back any patch here.
        if (version.isEmpty() || !isRevoked(context, version)) return false
        Log.w(TAG, "patch $version revoked remotely, rollback before load")
        store.rollback()
        // The host versionCode is only used for the telemetry event. longVersionCode exists from
        // API 28, older devices widen the int field, and a lookup failure reports -1.
        val versionCode = try {
            val info = context.packageManager.getPackageInfo(context.packageName, 0)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else info.versionCode.toLong()
        } catch (e: PackageManager.NameNotFoundException) {
            Log.e("FlutterPatcher/Config", "own package not found", e)
            -1L
        }
        PatchTelemetry.dropped(
            context, "DROPPED_REMOTE_REVOKED", version, null,
            versionCode, null, null, "revoked by remote manifest",
        )
        return true
    }

    fun start(context: Context) {
        if (started) return
        started = true
        // A missing URL or a non-HTTPS URL leaves remote control off, and because started is
        // already set, a later call will not retry.
        val url = AppMetadata.metaString(context, "flutter_patcher.manifest_url")
        if (url.isEmpty()) {
            Log.d(TAG, "manifest_url not configured, remote control disabled")
            return
        }
        if (!url.startsWith("https://", ignoreCase = true)) {
            Log.e(TAG, "manifest_url must be https, remote control disabled")
            return
        }
        // The application context is passed to the thread so the thread does not keep an Activity
        // reachable.
        val app = context.applicationContext ?: context
        // Any exception thrown by fetchManifest is caught and logged inside the thread, so a
        // failed fetch never reaches the caller.
        Thread({
            try {
                fetchManifest(app, url)
            } catch (e: Exception) {
                Log.w(TAG, "manifest fetch failed", e)
            }
        }, "flutter-patcher-remote").apply {
            // As a minimum-priority daemon thread, it does not keep the process's JVM alive.
            isDaemon = true
            priority = Thread.MIN_PRIORITY
        }.start()
    }

    // 拉取并处理远程清单，在后台线程执行。
    fun fetchManifest(context: Context, url: String) {
        // Only 2xx responses are read. The body is buffered in 8 KiB chunks and decoded as UTF-8,
        // and disconnect runs in finally on both success and failure.
        val json = (URL(url).openConnection() as HttpURLConnection).run {
            try {
                connectTimeout = 5000
                readTimeout = 10000
                useCaches = false
                setRequestProperty("Cache-Control", "no-cache")
                val code = responseCode
                if (code !in 200..299) throw RuntimeException("HTTP $code")
                inputStream.use { input ->
                    val buffer = ByteArrayOutputStream()
                    val chunk = ByteArray(8192)
                    var read: Int
                    while (input.read(chunk).also { read = it } > 0) {
                        buffer.write(chunk, 0, read)
                        // The check runs after each write, so the fetch fails as soon as more than
                        // 262144 bytes (256 KiB) have arrived.
                        if (buffer.size() > 256 * 1024) throw RuntimeException("manifest too large")
                    }
                    buffer.toString("UTF-8")
                }
            } finally {
                disconnect()
            }
        }
        val root = JSONObject(json)

        // 1) 熔断名单：立即持久化（进程内 + 跨重启都生效）。revoked 也持久累积、封顶 200 条。
        val disableAll = root.optBoolean("disableAll", false)
        // Merge example: stored [1.0.7] plus manifest [1.0.7, 1.0.9] gives the ordered set [1.0.7,
        // 1.0.9]. Duplicates collapse and existing entries stay first, so takeLast(200) drops the
        // oldest entries.
        val revoked = root.optJSONArray("revoked").toStringList()
        val merged = (getRevokedVersions(context) + revoked.filter { it.isNotBlank() })
            .toList().takeLast(200)
        // disable_all is overwritten on every fetch, so a later manifest with false lifts the
        // kill-switch, while revoked versions only accumulate. commit writes synchronously before
        // the checks below read the same preferences.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putBoolean("disable_all", disableAll)
            .putString("revoked_versions", JSONArray(merged).toString())
            .commit()

        // 2) 已装补丁命中撤销 / 全量熔断 → 立即删除，下次冷启动走基线
        val store = PatchStore(context)
        var currentVersion = store.currentVersion()
        if (currentVersion.isNotEmpty() && isRevoked(context, currentVersion)) {
            Log.w(TAG, "installed patch $currentVersion revoked, delete now; base APK on next cold start")
            store.rollback()
            // Clears any ready-after-restart info so listeners are not told about a patch that has
            // just been deleted.
            ChannelCache.pendingPatchInfo = null
            val versionCode = try {
                val info = context.packageManager.getPackageInfo(context.packageName, 0)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else info.versionCode.toLong()
            } catch (e: PackageManager.NameNotFoundException) {
                Log.e("FlutterPatcher/Config", "own package not found", e)
                -1L
            }
            PatchTelemetry.dropped(
                context, "DROPPED_REMOTE_REVOKED", currentVersion, null,
                versionCode, null, null, "revoked by remote manifest (runtime)",
            )
            // Treating the slot as empty lets step 4 install a replacement without the position
            // comparison.
            currentVersion = ""
        }
        // Under the kill-switch, no new patch is considered at all.
        if (disableAll) return

        // 3) 灰度匹配：按 installId + version 哈希到 [0,100)，
        //    从列表末尾往前取第一条桶号落在 rollout 内的补丁。
        val patches = root.optJSONArray("patches") ?: return
        val installId = installId(context)
        // The scan runs from the end of the array, so the first hit is the newest entry that
        // passes every filter, and the scan yields that entry's array index.
        val pick = (patches.length() - 1 downTo 0).firstNotNullOfOrNull { i ->
            val candidate = patches.optJSONObject(i) ?: return@firstNotNullOfOrNull null
            if (!isApplicableTo(context, candidate)) return@firstNotNullOfOrNull null
            val version = candidate.optString("version")
            if (version.isEmpty() || isRevoked(context, version)) return@firstNotNullOfOrNull null
            // 同一版本已累计失败达阈值 → 跳过重装
            if (getFailedVersions(context).optInt(version) >= FAIL_THRESHOLD) return@firstNotNullOfOrNull null
            // 已被标记为损坏的版本 → 跳过，尝试更旧的候选
            if (PatchTelemetry.isCorruptVersion(context, version)) return@firstNotNullOfOrNull null
            // Rollout example: with rollout 30, only installs whose bucket is 0 to 29 take the
            // patch. A value of 100 admits all buckets, while 0 or a missing field admits none,
            // and the scan then moves to an older entry.
            val rollout = candidate.optInt("rollout", 0).coerceAtMost(100)
            val bucket = installBucket(installId, version)
            if (bucket < rollout) {
                version to i
            } else {
                Log.d(TAG, "patch $version not in rollout ($rollout%), try older")
                null
            }
        }?.second ?: return
        // pick is an index the scan above just read successfully, so getJSONObject finds it.
        val candidate = patches.getJSONObject(pick)
        val version = candidate.optString("version")
        // 4) 按清单中的位置判断新旧：只安装位置比当前已装版本更靠后的补丁。
        if (version != currentVersion) {
            if (currentVersion.isNotEmpty()) {
                // 在清单中找到当前已装版本的位置（同样经过 appKey/targetVersionCode 过滤）；
                // 找不到或候选更靠前（更旧）则保留已装版本。
                var installedListIndex: Int? = null
                for (i in patches.length() - 1 downTo 0) {
                    val ci = patches.optJSONObject(i) ?: continue
                    if (!isApplicableTo(context, ci)) continue
                    if (ci.optString("version") == currentVersion) { installedListIndex = i; break }
                }
                // Example: with 1.0.9 installed at index 3, a candidate at index 2 is ignored and
                // a candidate at index 4 is installed. If the installed version is absent from the
                // filtered manifest, nothing replaces it.
                if (installedListIndex == null || installedListIndex > pick) {
                    Log.d(TAG, "keep installed $currentVersion (candidate $version is not newer)")
                    return
                }
            }
            // isUnmetered returns false when the network cannot be read, so a wifiOnly patch is
            // skipped in that case too.
            if (candidate.optBoolean("wifiOnly", false) && !isUnmetered(context)) {
                Log.d(TAG, "patch $version is wifiOnly, skip on metered network")
                return
            }
            // Only URL, md5, signature and target go to PatchStore.apply; appKey, rollout and
            // notify are used only in this class.
            val result = store.apply(
                mapOf(
                    "version" to version,
                    "patchUrl" to candidate.optString("patchUrl"),
                    "md5" to candidate.optString("md5"),
                    "signature" to candidate.optString("signature"),
                    "targetVersionCode" to candidate.optLong("targetVersionCode"),
                ),
            )
            Log.i(TAG, "apply patch $version -> ${result.toMap()}")
            // Error codes outside FATAL_FAILURE_CODES leave the counter unchanged, so that version
            // can be picked again on a later fetch.
            if (result.ok) {
                // 不立即生效：只记录「已就绪、待下次重启生效」并通知监听方。
                val notify = candidate.optBoolean("notify", false)
                val info = mapOf("version" to version, "notify" to notify)
                // The info is stored as well as passed to onPending, which may be null when no
                // listener is registered.
                ChannelCache.pendingPatchInfo = info
                Log.i("FlutterPatcher/Runtime", "patch $version ready, takes effect after restart (notify=$notify)")
                ChannelCache.onPending?.invoke(info)
            } else if (result.errorCode in FATAL_FAILURE_CODES) {
                // 补丁包/签名/环境类失败累加该版本的失败次数。
                val failed = getFailedVersions(context)
                // Once the count reaches FAIL_THRESHOLD (3), the scan above skips this version and
                // falls back to older entries.
                failed.put(version, failed.optInt(version, 0) + 1)
                context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .putString("failed_versions", failed.toString()).commit()
                Log.w(TAG, "patch $version failed (${result.errorCode}), count=${failed.optInt(version)}")
            }
        }
    }

    // --- 失败计数 ---
    fun getFailedVersions(context: Context): JSONObject {
        // failed_versions is a JSON object mapping version to count; missing or unparsable data
        // counts as no failures.
        val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString("failed_versions", null) ?: return JSONObject()
        return try { JSONObject(raw) } catch (e: Exception) { JSONObject() }
    }

    /** 该补丁版本是否被远程撤销或触发了全量熔断（disableAll 一律视为不可用）。 */
    fun isRevoked(context: Context, version: String): Boolean {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // The kill-switch flag short-circuits the list lookup.
        if (prefs.getBoolean("disable_all", false)) return true
        return version in getRevokedVersions(context)
    }

    /** 本地记录的被撤销版本集合（disableAll 不在此处判定）。 */
    fun getRevokedVersions(context: Context): Set<String> {
        val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString("revoked_versions", null) ?: return emptySet()
        // Corrupt stored JSON is treated as an empty set rather than as an error.
        return try { JSONArray(raw).toStringList().toSet() } catch (e: Exception) { emptySet() }
    }

    /**
     * manifest 补丁是否匹配当前构建：targetVersionCode 须等于本机版本号，
     * 且 appKey 精确匹配（manifest 未填 appKey 时比对 applicationId）。
     */
    fun isApplicableTo(context: Context, candidate: JSONObject): Boolean {
        val manifestAppKey = candidate.optString("appKey")
        val manifestApp = candidate.optString("applicationId")
        val targetVCode = candidate.optLong("targetVersionCode", -1L)
        val localAppKey = AppMetadata.metaString(context, "flutter_patcher.app_key")
        val localPackage = context.packageName
        val localVCode = AppMetadata.hostVersionCode(context)
        // An unknown host versionCode (-1) or a missing targetVersionCode never matches.
        // applicationId is compared only when appKey is empty.
        return localVCode != -1L && targetVCode == localVCode &&
            if (manifestAppKey.isNotEmpty()) manifestAppKey == localAppKey
            else manifestApp == localPackage
    }

    /** 本机安装标识，首次使用时生成并持久化。 */
    private fun installId(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // The id is generated once and committed synchronously, so it survives restarts and each
        // install keeps the same bucket for a given version.
        return prefs.getString("install_id", null) ?: run {
            val fresh = UUID.randomUUID().toString()
            prefs.edit().putString("install_id", fresh).commit()
            fresh
        }
    }

    /** 人群分桶：installId+version 哈希到 [0,100)；灰度放量时每用户稳定落入同一桶。 */
    private fun installBucket(installId: String, version: String): Int {
        val digest = MessageDigest.getInstance("SHA-256")
            .digest("$installId:$version".toByteArray())
        // The first four digest bytes are read big-endian as an unsigned 32-bit value held in a
        // Long, so value is never negative; for example, bytes 00 00 01 2C give 300 and bucket 0.
        // Because the version is hashed too, each patch version buckets installs independently.
        val value = ((digest[0].toLong() and 0xff) shl 24) or
            ((digest[1].toLong() and 0xff) shl 16) or
            ((digest[2].toLong() and 0xff) shl 8) or
            (digest[3].toLong() and 0xff)
        return (value % 100L).toInt()
    }

    /** 当前网络是否不计流量（用于 wifiOnly 补丁）。 */
    private fun isUnmetered(context: Context): Boolean = try {
        // No active network, missing capabilities or any exception all count as metered.
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val caps = cm.getNetworkCapabilities(cm.activeNetwork)
        caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED) == true
    } catch (e: Exception) {
        false
    }

    fun JSONArray?.toStringList(): List<String> {
        // A null array gives an empty list, and empty strings are dropped from the result.
        if (this == null) return emptyList()
        return (0 until length()).map { optString(it) }.filter { it.isNotEmpty() }
    }
}
