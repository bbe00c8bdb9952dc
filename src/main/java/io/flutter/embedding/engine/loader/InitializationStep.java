/*
 * Captures a FlutterLoader call's five arguments so the call can be queued as a Runnable and made
 * later on whichever thread runs it. All fields are final and set once, so the call always gets
 * the values given to the constructor.
 */
package io.flutter.embedding.engine.loader;

import android.content.Context;
import android.os.Handler;

/**
 * Runs one of two FlutterLoader static methods with the captured arguments; an a of 0 selects
 * initOnMainThread, and any other value selects loadInBackground.
 */
public final class InitializationStep implements Runnable {
  public final FlutterLoader b;
  public final Context q;
  public final String[] r;
  public final Handler s;
  public final Runnable t;
  public final int a;

  public InitializationStep(FlutterLoader loader, Context context, final String[] args, final Handler handler, final Runnable callback, int case_index) {
    this.a = case_index;
    this.b = loader;
    this.q = context;
    this.r = args;
    this.s = handler;
    this.t = callback;
  }

  @Override
  public final void run() {
    switch (a) {
      case 0:
        FlutterLoader.initOnMainThread(this.b, this.q, this.r, this.s, this.t);
        break;
      default:
        // Any a other than 0, negatives included, lands here.
        FlutterLoader.loadInBackground(this.b, this.q, this.r, this.s, this.t);
        break;
    }
  }
}
