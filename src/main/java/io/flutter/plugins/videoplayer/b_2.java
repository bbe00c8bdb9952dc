package io.flutter.plugins.videoplayer;

import W1.s_2;
import W1.v_2;

import android.content.Context;
import android.os.StatFs;
import android.util.Log;

import io.sentry.android.core.i;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;

/**
 * An a of 0 expects a Context and sets up the cache. Any other value expects an i callback and
 * clears the cache.
 */
public final class b_2 implements Runnable {
  public final Object b;
  public final int a;

  public b_2(int kind, Object payload) {
    this.a = kind;
    this.b = payload;
  }

  @Override
  public final void run() {
    switch(this.a) {
      case 0:
        {
          final Context appContext = (Context)this.b;
          ExecutorService executor = MediaCacheHolder.a;
          // Any failure leaves c null, so playback continues without the cache.
          try {
            File cacheDir = new File(appContext.getCacheDir(), "exo_media");
            b1.b_2 databaseProvider = new b1.b_2(appContext.getApplicationContext(), "exoplayer_internal.db", null, 1);
            StatFs statFs = new StatFs(appContext.getCacheDir().getPath());
            long internalStorageFreeBytes = statFs.getAvailableBytes();
            // At most 512 MB or 5% of the free space; below 64 MB the cache is dropped.
            long maxSizeBytes = Math.min(536870912L, internalStorageFreeBytes / 100L * 5L);

            if (maxSizeBytes < 67108864L) {
              v_2.g(databaseProvider, cacheDir);
              Log.w("MediaCacheHolder", "[VlogPerf] cache disabled free=" + (internalStorageFreeBytes / 1024L / 1024L) + "MB");
            } else {
              MediaCacheHolder.c = new v_2(cacheDir, new s_2(maxSizeBytes), databaseProvider);
              Log.i("MediaCacheHolder", "[VlogPerf] cache cap=" + (maxSizeBytes / 1024L / 1024L) + "MB free=" + (internalStorageFreeBytes / 1024L / 1024L) + "MB");
            }
          } catch (Throwable e) {
            Log.e("MediaCacheHolder", "cache init failed, play without cache", e);
          }
        }
        break;
      default:
      {
        final i callback = (i)this.b;
        ExecutorService executor = MediaCacheHolder.a;

        try {
          v_2 cache = MediaCacheHolder.c;
          if (cache != null) {
            HashSet<String> keys;
            // Keys are copied under the lock and removed afterwards, so the loop never walks the
            // map it is changing.
            synchronized (cache) {
              keys = new HashSet<>(((HashMap<String, ?>) cache.c.a).keySet());
            }
            for (String key : keys) {
              ((v_2) cache).m(key);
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
