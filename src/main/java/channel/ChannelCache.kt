/*
 * Volatile fields make a value set on one thread visible to reads on others; FlutterPatcherPlugin
 * sets onPending and replays pendingPatchInfo when it attaches.
 */
package channel

/** Process-wide answers kept for later calls: the distribution channel and a patch ready to load. */
object ChannelCache {
    @Volatile
    var channel: String? = null

    @Volatile
    var pendingPatchInfo: Map<String, Any>? = null

    /** Told each time a patch is installed and waits for the next start. */
    @Volatile
    var onPending: ((Map<String, Any>) -> Unit)? = null
}
