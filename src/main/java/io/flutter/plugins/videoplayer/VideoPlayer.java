/*
 * Builds one ExoPlayer for a URI and prepares it. It reads MediaCacheHolder.cache once, at
 * construction. With a cache, reads go through a CacheDataSource keyed by MediaCacheHolder.handler
 * over the default upstream; without one, they go straight upstream, and a cache set up later does
 * not affect this player. A last path segment ending in .m3u8 is played as HLS with only media
 * segments cached; anything else is played as a progressive source.
 */
package io.flutter.plugins.videoplayer;

import android.content.Context;
import android.net.Uri;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.MediaItem;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.cache.Cache;
import androidx.media3.datasource.cache.CacheDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.hls.HlsDataSourceFactory;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;

import java.io.IOException;

/** One player: its ExoPlayer reads through the media cache, keyed by MediaCacheHolder.handler. */
final class VideoPlayer {
    public final ExoPlayer exoPlayer;
    /** The data source that the player reads media through. */
    public final DataSource.Factory dataSourceFactory;

    VideoPlayer(Context context, Uri uri, boolean mixWithOthers) throws IOException {
        DataSource.Factory upstream = new DefaultDataSource.Factory(context);
        Cache cache = MediaCacheHolder.cache;
        CacheDataSource.Factory cached = cache == null ? null : new CacheDataSource.Factory()
            .setCache(cache).setCacheKeyFactory(MediaCacheHolder.handler).setUpstreamDataSourceFactory(upstream);
        dataSourceFactory = cached == null ? upstream : cached;
        exoPlayer = new ExoPlayer.Builder(context).build();
        // The second argument tells ExoPlayer whether to manage audio focus, so mixing with others
        // means it does not.
        exoPlayer.setAudioAttributes(AudioAttributes.DEFAULT, !mixWithOthers);
        String path = uri.getLastPathSegment();
        if (path != null && path.toLowerCase().endsWith(".m3u8")) {
            // Without a cache, every data type reads upstream; with one, HlsCacheDataSourceFactory
            // sends only media segments through the cache.
            HlsDataSourceFactory hls = cached == null ? type -> upstream.createDataSource() : new HlsCacheDataSourceFactory(cached, upstream);
            exoPlayer.setMediaSources(HlsMediaSource.segments(uri, hls));
        } else {
            exoPlayer.setMediaSource(new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(MediaItem.fromUri(uri)));
        }
        exoPlayer.prepare();
    }

    /** Disposes the player. */
    void dispose() {
        exoPlayer.release();
    }
}
