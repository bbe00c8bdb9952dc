/*
 * Checks the app's video player plugin and its media cache inside a MainActivity launched under
 * Robolectric. It calls the plugin over its channels and reads its players and options directly.
 * JUnit builds a new instance for each test, so init runs before every test and release() frees
 * the cache after it.
 */
package io.flutter.plugins.videoplayer

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.cache.CacheDataSource
import com.storm.moonlight.MainActivity
import com.storm.moonlight.idle
import com.storm.moonlight.launch
import com.storm.moonlight.send
import io.flutter.plugin.common.MethodCall
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowStatFs

@RunWith(RobolectricTestRunner::class)
class VideoPlayerTest {
    private val activity: MainActivity
    private val plugin: VideoPlayerPlugin

    init {
        // Gives cacheDir 1,000,000 total, free and available blocks, registered before launch so
        // StatFs reads made during startup see them.
        ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().cacheDir, 1_000_000, 1_000_000, 1_000_000)
        activity = launch()
        plugin = activity.flutterEngine.plugins.filterIsInstance<VideoPlayerPlugin>().single()
        // get() returns once this empty task has run on the cache executor; the first assertion
        // expects the cache to be set up by then.
        MediaCacheHolder.executor.submit {}.get()
    }

    @After
    fun release() {
        // Releases the cache and clears the holder, so the next test's launch starts without this
        // test's cache.
        MediaCacheHolder.cache?.release()
        MediaCacheHolder.cache = null
    }

    private fun api(call: String, vararg args: Any?) = activity.send(VideoPlayerPlugin.API + call, arrayListOf(*args))
    private fun texture(id: Long) = Messages.TextureMessage().apply { textureId = id }
    private fun create(file: File) = (api("create", Uri.fromFile(file).toString()) as List<*>)[0] as Long
    private fun usage() = (activity.send("video_player/cache", MethodCall("usage", null)) as List<*>)[0] as Long
    /**
     * Writes 50,000 bytes counting up and wrapping at 256, so index 300 holds byte 44.
     */
    private fun media(name: String) = File(activity.cacheDir, name).apply { writeBytes(ByteArray(50_000) { it.toByte() }) }

    @Test
    fun mediaReadThroughAPlayerFillsTheCacheAndClearEmptiesIt() {
        assertTrue(MediaCacheHolder.cache != null && File(activity.cacheDir, "exo_media").isDirectory)
        val file = media("clip.mp4")
        val id = create(file)
        // The player loads the file on its own thread; what it read is in the cache once it closes.
        val deadline = System.currentTimeMillis() + 10_000
        // Polls every 10 ms for up to 10 s; once the deadline passes, the next assertion fails
        // rather than hanging.
        while (usage() == 0L && System.currentTimeMillis() < deadline) Thread.sleep(10)
        assertTrue(usage() > 0)
        assertEquals(setOf(Uri.fromFile(file).toString()), MediaCacheHolder.cache!!.keys)
        api("dispose", texture(id))
        // Starts as a non-null marker, so a reply of [null] can be told apart from no reply at
        // all.
        var cleared: Any? = "no reply"
        activity.flutterEngine.dartExecutor.dartSend("video_player/cache", MethodCall("clear", null)) { cleared = it }
        // The barrier and idle() give a reply sent from later work, rather than from within
        // dartSend, time to arrive before it is checked.
        MediaCacheHolder.executor.submit {}.get()
        idle()
        assertEquals(listOf(null), cleared)
        assertEquals(0L, usage())
    }

    @Test
    fun segmentQueriesShareOneKeyAndHlsSplitsMediaFromPlaylists() {
        fun key(uri: String) = MediaCacheHolder.handler.buildCacheKey(DataSpec(Uri.parse(uri)))
        // Query and fragment are dropped from a segment URI, and the uppercase .TS still counts as
        // a segment.
        assertEquals("https://cdn/v/seg1.TS", key("https://cdn/v/seg1.TS?tok=a#x"))
        assertEquals(key("https://cdn/v/seg1.m4s?tok=a"), key("https://cdn/v/seg1.m4s?tok=b"))
        // A playlist keeps its query, so each token gets its own cache entry.
        assertEquals("https://cdn/v/index.m3u8?tok=a", key("https://cdn/v/index.m3u8?tok=a"))
        assertEquals("fixed", MediaCacheHolder.handler.buildCacheKey(DataSpec.Builder().setUri("https://cdn/a.ts?x").setKey("fixed").build()))

        val upstream = DefaultDataSource.Factory(activity)
        val split = HlsCacheDataSourceFactory(CacheDataSource.Factory().setCache(MediaCacheHolder.cache).setUpstreamDataSourceFactory(upstream), upstream)
        // Segments, which are media data, are read through the cache; playlists, which are
        // manifest data, go straight to upstream.
        assertTrue(split.createDataSource(C.DATA_TYPE_MEDIA) is CacheDataSource)
        assertFalse(split.createDataSource(C.DATA_TYPE_MANIFEST) is CacheDataSource)

        media("seg1.ts")
        // The only line without a # is seg1.ts, which is resolved against the playlist's URI to
        // the file written just above.
        val playlist = File(activity.cacheDir, "index.m3u8").apply { writeText("#EXTM3U\n#EXTINF:1,\nseg1.ts\n#EXT-X-ENDLIST\n") }
        val id = create(playlist)
        assertEquals(1, plugin.players.get(id).exoPlayer.mediaItemCount)
        assertEquals(File(activity.cacheDir, "seg1.ts").path, plugin.players.get(id).exoPlayer.getMediaItemAt(0).localConfiguration!!.uri.path)
    }

    @Test
    fun playerControls() {
        val id = create(media("a.mp4"))
        val player = plugin.players.get(id).exoPlayer
        assertEquals(listOf(null), api("play", texture(id)))
        assertTrue(player.playWhenReady)
        assertEquals(listOf(null), api("pause", texture(id)))
        assertFalse(player.playWhenReady)
        assertEquals(listOf(null), api("seekTo", Messages.PositionMessage().apply { textureId = id; position = 1234 }))
        assertEquals(1234, player.currentPosition)
        assertEquals(listOf(null), api("setMixWithOthers", Messages.MixWithOthersMessage().apply { mixWithOthers = true }))
        // Mixing is a plugin-wide option, so this message carries no texture id.
        assertTrue(plugin.options.mixWithOthers)
        assertEquals(listOf(null), api("dispose", texture(id)))
        assertEquals(0, plugin.players.size())
        create(media("b.mp4"))
        create(media("c.mp4"))
        // initialize disposes every player, here the two created just above.
        assertEquals(listOf(null), api("initialize"))
        assertEquals(0, plugin.players.size())
        // No player was created under 99, so the call fails with a NullPointerException that comes
        // back as a three-element error reply; its second element is the exception's simple class
        // name.
        val error = api("play", texture(99)) as List<*>
        assertEquals(3, error.size)
        assertEquals("NullPointerException", error[1])
        assertNotEquals(null, error[0])
    }
}
