package io.flutter.plugins.videoplayer;

import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.cache.CacheDataSource;
import androidx.media3.exoplayer.hls.HlsDataSourceFactory;

import java.util.concurrent.ExecutorService;

public final class HlsCacheDataSourceFactory implements HlsDataSourceFactory {
  public final CacheDataSource.Factory a;
  public final DataSource.Factory b;

  public HlsCacheDataSourceFactory(CacheDataSource.Factory primaryFactory, DataSource.Factory fallbackFactory) {
    this.a = primaryFactory;
    this.b = fallbackFactory;
  }

  @Override
  public final DataSource createDataSource(int userAgent) {
    ExecutorService executorService = MediaCacheHolder.a;
    // Only 1 picks the primary factory; every other value, 0 included, uses the fallback.
    return userAgent == 1
        ? this.a.createDataSource()
        : this.b.createDataSource();
  }
}
