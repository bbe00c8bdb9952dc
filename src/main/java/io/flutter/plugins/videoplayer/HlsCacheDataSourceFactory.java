/*
 * Splits an HLS player's reads by data type between two factories. VideoPlayer passes the
 * cache-backed factory as primary and the plain upstream one as fallback, so only media segment
 * data passes through the cache.
 */
package io.flutter.plugins.videoplayer;

import androidx.media3.common.C;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.cache.CacheDataSource;
import androidx.media3.exoplayer.hls.HlsDataSourceFactory;

public final class HlsCacheDataSourceFactory implements HlsDataSourceFactory {
  public final CacheDataSource.Factory primaryFactory;
  public final DataSource.Factory fallbackFactory;

  public HlsCacheDataSourceFactory(CacheDataSource.Factory primaryFactory, DataSource.Factory fallbackFactory) {
    this.primaryFactory = primaryFactory;
    this.fallbackFactory = fallbackFactory;
  }

  /**
   * Each call returns a new source from the chosen factory.
   */
  @Override
  public final DataSource createDataSource(int dataType) {
    // Only C.DATA_TYPE_MEDIA picks the primary factory; every other type, 0 included, uses the fallback.
    return dataType == C.DATA_TYPE_MEDIA
        ? this.primaryFactory.createDataSource()
        : this.fallbackFactory.createDataSource();
  }
}
