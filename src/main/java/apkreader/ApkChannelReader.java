/*
 * Finds the zip end-of-central-directory record by scanning back from the end of the file, then
 * uses it in two ways. Its central directory offset locates the APK Signing Block just before that
 * directory, and its comment length gives the zip comment that is returned as the channel.
 * getIdValueMap splits a block returned by getApkSigningBlock into its id-value pairs. All reads
 * go through read, which returns little-endian buffers as both formats need, and each public
 * method opens and closes its own file.
 */
package apkreader;

import apksigning.ApkSignatureNotFoundException;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/** Reads the distribution channel that a build wrote into its APK. */
public final class ApkChannelReader {
    private static final int EOCD_SIGNATURE = 0x06054b50;
    private static final int EOCD_SIZE = 22;
    // "APK Sig Block 42", as two little-endian longs.
    private static final long MAGIC_LO = 0x20676953204b5041L;
    private static final long MAGIC_HI = 0x3234206b636f6c42L;

    private ApkChannelReader() {
    }

    /**
     * The APK Signing Block that stands just before the central directory: its size field, the
     * id-value pairs, its size field again and the magic.
     */
    public static ByteBuffer getApkSigningBlock(File apk) throws IOException, ApkSignatureNotFoundException {
        try (RandomAccessFile file = new RandomAccessFile(apk, "r")) {
            // Offset 16 of the record holds the central directory's unsigned 32-bit offset, masked
            // so that values above 2^31 stay positive.
            long centralDirectory = read(file, findEndOfCentralDirectory(file) + 16, 4).getInt() & 0xffffffffL;
            // 32 bytes is the least a block can take: its leading 8-byte size field plus the
            // 24-byte footer.
            if (centralDirectory < 32) throw new ApkSignatureNotFoundException("no room for a signing block");
            ByteBuffer footer = read(file, centralDirectory - 24, 24);
            long size = footer.getLong();
            if (footer.getLong() != MAGIC_LO || footer.getLong() != MAGIC_HI) {
                throw new ApkSignatureNotFoundException("no APK Sig Block 42 magic");
            }
            // The size field counts everything after itself, so the block is size + 8 bytes long.
            // Size 4096 with the central directory at 100000 puts the block at 95896, and a size
            // that would reach before the start of the file is refused.
            if (size < 24 || size + 8 > centralDirectory) throw new ApkSignatureNotFoundException("bad block size " + size);
            ByteBuffer block = read(file, centralDirectory - size - 8, (int) (size + 8));
            if (block.getLong(0) != size) throw new ApkSignatureNotFoundException("block size fields differ");
            return block;
        }
    }

    /** The block's id-value pairs, each value in a buffer of its own. */
    public static Map<Integer, ByteBuffer> getIdValueMap(ByteBuffer block) throws ApkSignatureNotFoundException {
        Map<Integer, ByteBuffer> map = new LinkedHashMap<>();
        // duplicate leaves the caller's position and limit alone. The pair region runs from after
        // the leading size field to before the footer, which fits a buffer of exactly size + 8
        // bytes as getApkSigningBlock returns.
        ByteBuffer pairs = block.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        pairs.position(8).limit(block.capacity() - 24);
        while (pairs.hasRemaining()) {
            if (pairs.remaining() < 8) throw new ApkSignatureNotFoundException("truncated pair");
            long length = pairs.getLong();
            // A pair's 8-byte length covers its 4-byte id and the value, so length 12 means an
            // 8-byte value, and a length below 4 or past the region is refused.
            if (length < 4 || length > pairs.remaining()) throw new ApkSignatureNotFoundException("bad pair length " + length);
            int id = pairs.getInt();
            byte[] value = new byte[(int) length - 4];
            pairs.get(value);
            // A repeated id replaces the earlier value but keeps its first place in the order; an
            // empty region gives an empty map.
            map.put(id, ByteBuffer.wrap(value));
        }
        return map;
    }

    /** The channel written as the zip comment: the whole comment as UTF-8, trimmed. */
    public static String readChannelFromZipComment(File apk) throws IOException {
        try (RandomAccessFile file = new RandomAccessFile(apk, "r")) {
            long end = findEndOfCentralDirectory(file);
            int length = read(file, end + 20, 2).getShort() & 0xffff;
            byte[] comment = new byte[length];
            read(file, end + EOCD_SIZE, length).get(comment);
            return new String(comment, StandardCharsets.UTF_8).trim();
        }
    }

    private static long findEndOfCentralDirectory(RandomAccessFile file) throws IOException {
        long length = file.length();
        // The record ends the file, after a comment of at most 65535 bytes.
        for (long at = length - EOCD_SIZE; at >= Math.max(0, length - EOCD_SIZE - 0xffff); at--) {
            ByteBuffer record = read(file, at, EOCD_SIZE);
            // A match counts only when its comment length makes the record end exactly at the end
            // of the file, so signature bytes inside a comment are passed over. A file shorter
            // than 22 bytes never enters the loop.
            if (record.getInt(0) == EOCD_SIGNATURE && at + EOCD_SIZE + (record.getShort(20) & 0xffff) == length) return at;
        }
        throw new IOException("not a zip file: no end of central directory");
    }

    private static ByteBuffer read(RandomAccessFile file, long offset, int length) throws IOException {
        byte[] bytes = new byte[length];
        file.seek(offset);
        file.readFully(bytes);
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    }
}
