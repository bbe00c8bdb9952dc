/*
 * Serves two roles. It answers the "clear" and "usage" method calls about the shared media cache,
 * and it is the CacheKeyFactory that VideoPlayer's cache data sources use through
 * MediaCacheHolder.handler. Both it and MediaCacheTask lock on the SimpleCache object itself, so
 * reading usage and copying keys for clearing never overlap.
 */
package io.flutter.plugins.videoplayer;

import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.cache.CacheKeyFactory;
import androidx.media3.datasource.cache.SimpleCache;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Locale;

public final class MediaCacheHandler implements CacheKeyFactory, MethodChannel.MethodCallHandler {
  @Override
  public void onMethodCall(MethodCall call, MethodChannel.Result result) {
    // "clear" answers only after the executor finishes, because MediaCacheTask runs the callback in a finally
    // block, even when clearing fails.
    switch (call.method) {
      case "clear":
        Handler mainHandler = new Handler(Looper.getMainLooper());
        // The callback runs on the executor's thread, so the reply is posted to the main looper,
        // where Flutter method results are sent.
        Runnable callback = () -> mainHandler.post(() -> result.success(null));
        MediaCacheHolder.executor.execute(new MediaCacheTask(1, callback));
        break;
      case "usage":
        SimpleCache cache = MediaCacheHolder.cache;
        long usage;
        // There is no cache yet, or it was disabled, so usage reports 0.
        if (cache == null) {
          usage = 0L;
        } else {
          synchronized (cache) {
            usage = cache.getCacheSpace();
          }
        }
        result.success(usage);
        break;
      default:
        result.notImplemented();
    }
  }

  @Override
  public String buildCacheKey(DataSpec request) {
    // A key already set on the request takes precedence over the URI.
    if (request.key != null) {
      return request.key;
    }
    Uri uri = request.uri;
    String lastPathSegment = uri.getLastPathSegment();
    // Media segments requested with a query are keyed without query and fragment.
    if (uri.getQuery() != null && lastPathSegment != null) {
      // Locale.ROOT keeps the lowercasing the same under every device locale, so ".TS" matches
      // ".ts" everywhere.
      String segment = lastPathSegment.toLowerCase(Locale.ROOT);
      if (segment.endsWith(".ts") || segment.endsWith(".m4s") || segment.endsWith(".mp4") || segment.endsWith(".m4v")
          || segment.endsWith(".m4a") || segment.endsWith(".aac")) {
        // For example, ".../seg1.TS?tok=a#x" becomes ".../seg1.TS". Other URIs keep their query as
        // part of the key.
        return uri.buildUpon().clearQuery().fragment(null).build().toString();
      }
    }
    // A URI without a query, or one whose last segment has another extension such as .m3u8, is its
    // own key.
    return uri.toString();
  }
}
