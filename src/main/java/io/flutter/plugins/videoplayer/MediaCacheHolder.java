/*
 * Holds static state shared across the plugin: one executor, a media cache reference, a flag and a
 * handler.
 */
package io.flutter.plugins.videoplayer;

import androidx.media3.datasource.cache.SimpleCache;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

abstract class MediaCacheHolder {
  /**
   * Submitted tasks run one at a time, in submission order.
   */
  public static final ExecutorService executor = Executors.newSingleThreadExecutor();

  /**
   * Volatile, so an assignment on one thread is visible to readers on others.
   */
  public static volatile SimpleCache cache;
  public static boolean b = false;

  public static final MediaCacheHandler handler = new MediaCacheHandler();
}
