/*
 * One Runnable type covers both cache jobs, chosen by a and paired with b. One job sets up
 * MediaCacheHolder.cache from a Context; the other removes every cached resource and then runs a
 * callback. Setup sizes the cache from free internal storage and may disable it. Clearing copies
 * the keys under the cache's lock, the same lock MediaCacheHandler holds while reading usage.
 */
package io.flutter.plugins.videoplayer;

import androidx.media3.database.StandaloneDatabaseProvider;
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor;
import androidx.media3.datasource.cache.SimpleCache;

import android.content.Context;
import android.os.StatFs;
import android.util.Log;


import java.io.File;
import java.util.HashSet;

/**
 * An a of 0 expects a Context and sets up the cache. Any other value expects a Runnable callback and
 * clears the cache.
 */
public final class MediaCacheTask implements Runnable {
  public final Object b;
  public final int a;

  public MediaCacheTask(int kind, Object payload) {
    this.a = kind;
    this.b = payload;
  }

  @Override
  public final void run() {
    switch(this.a) {
      case 0:
        {
          final Context appContext = (Context)this.b;
          // Any failure leaves MediaCacheHolder.cache null, so playback continues without the cache.
          try {
            File cacheDir = new File(appContext.getCacheDir(), "exo_media");
            StandaloneDatabaseProvider databaseProvider = new StandaloneDatabaseProvider(appContext.getApplicationContext());
            StatFs statFs = new StatFs(appContext.getCacheDir().getPath());
            long internalStorageFreeBytes = statFs.getAvailableBytes();
            // At most 512 MB or 5% of the free space; below 64 MB the cache is dropped.
            long maxSizeBytes = Math.min(536870912L, internalStorageFreeBytes / 100L * 5L);

            if (maxSizeBytes < 67108864L) {
              // Deleting the cache directory frees whatever an earlier start had cached there, and
              // cache stays null.
              SimpleCache.delete(cacheDir, databaseProvider);
              Log.w("MediaCacheHolder", "[VlogPerf] cache disabled free=" + (internalStorageFreeBytes / 1024L / 1024L) + "MB");
            } else {
              MediaCacheHolder.cache = new SimpleCache(cacheDir, new LeastRecentlyUsedCacheEvictor(maxSizeBytes), databaseProvider);
              Log.i("MediaCacheHolder", "[VlogPerf] cache cap=" + (maxSizeBytes / 1024L / 1024L) + "MB free=" + (internalStorageFreeBytes / 1024L / 1024L) + "MB");
            }
          } catch (Throwable e) {
            Log.e("MediaCacheHolder", "cache init failed, play without cache", e);
          }
        }
        break;
      default:
      {
        final Runnable callback = (Runnable)this.b;

        try {
          SimpleCache cache = MediaCacheHolder.cache;
          if (cache != null) {
            HashSet<String> keys;
            // Keys are copied under the lock and removed afterwards, so the loop never walks the
            // map it is changing.
            synchronized (cache) {
              keys = new HashSet<>(cache.getKeys());
            }
            for (String key : keys) {
              cache.removeResource(key);
            }
          }
        } catch (Throwable e) {
          Log.w("MediaCacheHolder", "clear cache failed", e);
        } finally {
          callback.run();
        }
      }
    }

  }
}
