/*
 * Builds APK-shaped files and checks how getChannel reads the channel. It looks first for an
 * id-value pair in the signing block, then at the zip comment, and otherwise returns an empty
 * string. The result is cached in ChannelCache, so tests clear it before asking again.
 */
package com.storm.moonlight

import channel.ChannelCache
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChannelTest {
    private val activity = launch()

    @Before
    fun forget() {
        ChannelCache.channel = null
    }

    /** An APK-shaped zip: an entry, then a signing block holding the pairs, the central directory and a comment. */
    private fun apk(pairs: Map<Int, String>?, comment: String?): File {
        val zip = ByteArrayOutputStream().also { out ->
            ZipOutputStream(out).use { it.putNextEntry(ZipEntry("classes.dex")); it.write(1); it.setComment(comment) }
        }.toByteArray()
        // The end-of-central-directory record is 22 bytes plus the comment, so this is where the
        // record starts.
        val eocd = zip.size - 22 - (comment?.toByteArray()?.size ?: 0)
        val le = ByteBuffer.wrap(zip).order(ByteOrder.LITTLE_ENDIAN)
        // Offset 16 of that record holds where the central directory begins.
        val cd = le.getInt(eocd + 16)
        var block = ByteArray(0)
        if (pairs != null) {
            // Each pair is an 8-byte length counting the 4-byte id and the value, followed by the
            // id and the value; sig gives length 7 and 15 bytes.
            val body = pairs.map { (id, v) ->
                ByteBuffer.allocate(12 + v.length).order(ByteOrder.LITTLE_ENDIAN).putLong(4L + v.length).putInt(id).put(v.toByteArray()).array()
            }.fold(ByteArray(0), ByteArray::plus)
            // The size counts the pairs plus the trailing size field and the 16-byte magic: 8 + 16
            // = 24.
            val size = body.size + 24L
            block = ByteBuffer.allocate(body.size + 32).order(ByteOrder.LITTLE_ENDIAN).putLong(size).put(body).putLong(size)
                .put("APK Sig Block 42".toByteArray()).array()
        }
        // The block sits before the central directory, so the record's pointer moves by the block
        // size.
        le.putInt(eocd + 16, cd + block.size)
        return File(activity.cacheDir, "base.apk").apply { writeBytes(zip.copyOf(cd) + block + zip.copyOfRange(cd, zip.size)) }
    }

    private fun channelOf(file: File): Any? {
        activity.applicationInfo.sourceDir = file.path
        return activity.call(1, "getChannel")
    }

    @Test
    fun channelFromTheSigningBlockAndCachedAfter() {
        assertEquals(listOf("huawei"), channelOf(apk(mapOf(0x7109871a to "sig", -2012129793 to " huawei\n"), "oppo")))
        // The cached value wins even though this file has no block.
        assertEquals(listOf("huawei"), channelOf(apk(null, "vivo")))
    }

    @Test
    fun channelFromTheZipCommentWhenTheBlockHasNone() {
        assertEquals(listOf("oppo"), channelOf(apk(mapOf(0x7109871a to "sig"), "oppo")))
        ChannelCache.channel = null
        assertEquals(listOf("vivo"), channelOf(apk(null, "vivo")))
    }

    @Test
    fun noChannelAnywhere() {
        assertEquals(listOf(""), channelOf(apk(null, null)))
    }
}
