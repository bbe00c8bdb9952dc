package io.flutter.plugins.videoplayer;

import G1.k_2;

import V1.m_2;

import W1.f_2;

import java.util.concurrent.ExecutorService;

public final class c_2 implements k_2 {
  public final f_2 a;
  public final io.sentry.internal.debugmeta.b_2 b;

  public c_2(f_2 primaryFactory, io.sentry.internal.debugmeta.b_2 fallbackFactory) {
    this.a = primaryFactory;
    this.b = fallbackFactory;
  }

  @Override
  public final m_2 d(int userAgent) {
    ExecutorService executorService = MediaCacheHolder.a;
    // Only 1 picks the primary factory; every other value, 0 included, uses the fallback.
    return userAgent == 1
        ? this.a.c()
        : this.b.c();
  }
}
