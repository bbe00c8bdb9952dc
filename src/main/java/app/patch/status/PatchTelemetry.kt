/*
 * Keeps patch status events and a blacklist of patch versions as JSON strings in one
 * SharedPreferences file. dropped appends an event under the object's lock, keeps only the newest
 * HISTORY_LIMIT entries, and then tells listener outside the lock. Blacklist holds its own lock
 * for its read-modify-write.
 */
package app.patch.status

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/** Persisted history of patch status events, the blacklist of corrupt patches, and a listener. */
object PatchTelemetry {
    private const val PREFS = "flutter_patcher_telemetry"
    private const val HISTORY_LIMIT = 50

    /** Told each recorded status with the patch's target and the app's version codes. */
    @JvmStatic
    @Volatile
    var listener: ((String, Long?, Long?) -> Any?)? = null

    @JvmField
    val blacklist = Blacklist

    @JvmStatic
    fun dropped(
        context: Context,
        status: String,
        version: String?,
        targetVersionCode: Long? = null,
        appVersionCode: Long,
        failures: Int? = null,
        md5: String? = null,
        message: String?,
    ) {
        // org.json drops a key whose value is null, so arguments left null add no field to the
        // event.
        val event = JSONObject().put("status", status).put("version", version)
            .put("targetVersionCode", targetVersionCode).put("appVersionCode", appVersionCode)
            .put("failures", failures).put("md5", md5).put("message", message)
            .put("time", System.currentTimeMillis())
        synchronized(this) {
            val history = history(context).put(event)
            val kept = JSONArray()
            // With 51 events stored, indices 1 to 50 are kept and the oldest is dropped.
            for (i in maxOf(0, history.length() - HISTORY_LIMIT) until history.length()) kept.put(history.get(i))
            prefs(context).edit().putString("history", kept.toString()).commit()
        }
        listener?.invoke(status, targetVersionCode, appVersionCode)
    }

    /** Recorded events, oldest first. */
    fun history(context: Context): JSONArray =
        prefs(context).getString("history", null)?.let { JSONArray(it) } ?: JSONArray()

    fun isCorruptVersion(context: Context, version: String): Boolean = Blacklist.entries(context).has(version)

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    object Blacklist {
        fun add(context: Context, version: String, md5: String, reason: String) = synchronized(this) {
            // A version added again replaces its earlier md5 and reason; isCorruptVersion only
            // checks that the version key exists.
            val entries = entries(context).put(version, JSONObject().put("md5", md5).put("reason", reason))
            prefs(context).edit().putString("blacklist", entries.toString()).commit()
        }

        fun entries(context: Context): JSONObject =
            prefs(context).getString("blacklist", null)?.let { JSONObject(it) } ?: JSONObject()
    }
}
