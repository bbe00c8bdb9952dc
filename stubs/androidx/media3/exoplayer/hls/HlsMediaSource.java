// Stand-in for media3's HLS module (not served): the plainest HLS source. It reads a media
// playlist through the factory as manifest data, then plays its segments in order, each read
// through the factory as media data. No variants, keys or live reloads.
package androidx.media3.exoplayer.hls;

import android.net.Uri;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.datasource.DataSourceInputStream;
import androidx.media3.datasource.DataSpec;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class HlsMediaSource {
    private HlsMediaSource() {
    }

    /**
     * Reads the whole playlist at once on the calling thread and returns one progressive source
     * per segment; media3's HlsMediaSource is itself a MediaSource that loads its playlists while
     * preparing.
     */
    public static List<MediaSource> segments(Uri playlist, HlsDataSourceFactory factory) throws IOException {
        List<MediaSource> sources = new ArrayList<>();
        ProgressiveMediaSource.Factory media = new ProgressiveMediaSource.Factory(() -> factory.createDataSource(C.DATA_TYPE_MEDIA));
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new DataSourceInputStream(
            factory.createDataSource(C.DATA_TYPE_MANIFEST), new DataSpec(playlist)), StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null; ) {
                line = line.trim();
                if (!line.isEmpty() && !line.startsWith("#")) {
                    sources.add(media.createMediaSource(MediaItem.fromUri(URI.create(playlist.toString()).resolve(line).toString())));
                }
            }
        }
        return sources;
    }
}
