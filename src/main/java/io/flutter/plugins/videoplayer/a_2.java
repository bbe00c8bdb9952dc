package io.flutter.plugins.videoplayer;

import V1.q_2;

import W1.j_2;
import W1.v_2;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.sentry.android.core.i;

import java.util.Locale;
import java.util.concurrent.ExecutorService;

public final class a_2 implements j_2, io.flutter.plugin.common.d_2 {
  @Override
  public void onMethodCall(MethodCall call, MethodChannel.Result result) {
    // "clear" answers only after the executor finishes, because b_2 runs the callback in a finally
    // block, even when clearing fails.
    switch (call.a) {
      case "clear":
        Handler mainHandler = new Handler(Looper.getMainLooper());
        i callback = new i(18, mainHandler, (io.flutter.plugin.common.a_2) result);
        MediaCacheHolder.a.execute(new b_2(1, callback));
        break;
      case "usage":
        v_2 cache = MediaCacheHolder.c;
        long usage;
        // There is no cache yet, or it was disabled, so usage reports 0.
        if (cache == null) {
          usage = 0L;
        } else {
          synchronized (cache) {
            usage = cache.i;
          }
        }
        ((io.flutter.plugin.common.a_2) result).success(Long.valueOf(usage));
        break;
      default:
        ((io.flutter.plugin.common.a_2) result).notImplemented();
    }
  }

  @Override
  public String a(q_2 request) {
    ExecutorService executorService = MediaCacheHolder.a;
    // A key already set on the request takes precedence over the URI.
    if (request.h != null) {
      return request.h;
    }
    Uri uri = request.a;
    String lastPathSegment = uri.getLastPathSegment();
    // Media segments requested with a query are keyed without query and fragment.
    if (uri.getQuery() != null && lastPathSegment != null) {
      String segment = lastPathSegment.toLowerCase(Locale.ROOT);
      if (segment.endsWith(".ts") || segment.endsWith(".m4s") || segment.endsWith(".mp4") || segment.endsWith(".m4v")
          || segment.endsWith(".m4a") || segment.endsWith(".aac")) {
        // For example, ".../seg1.TS?tok=a#x" becomes ".../seg1.TS". Other URIs keep their query as
        // part of the key.
        return uri.buildUpon().clearQuery().fragment(null).build().toString();
      }
    }
    return uri.toString();
  }
}
