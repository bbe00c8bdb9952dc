// Stand-in for media3's HLS module (not served): the factory that gives the HLS source a data
// source per data type (C.DATA_TYPE_MANIFEST for playlists, C.DATA_TYPE_MEDIA for segments).
package androidx.media3.exoplayer.hls;

import androidx.media3.datasource.DataSource;

public interface HlsDataSourceFactory {
    DataSource createDataSource(int dataType);
}
