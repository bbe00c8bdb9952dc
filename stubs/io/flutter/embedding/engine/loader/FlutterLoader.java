// Stand-in for the Flutter engine's loader. It runs the InitializationStep pair on the way to
// FlutterJNI.init: the loading step, run at once here, then the main-thread step that inits the
// JNI with the APK's AOT library and assets bundle.
package io.flutter.embedding.engine.loader;

import android.content.Context;
import android.os.Handler;

import io.flutter.embedding.engine.FlutterJNI;

import java.util.Arrays;

public final class FlutterLoader {
    private final FlutterJNI jni;

    public FlutterLoader(FlutterJNI jni) {
        this.jni = jni;
    }

    /**
     * Runs without a prior startInitialization and from any thread; Flutter's loader throws in
     * both cases.
     */
    public void ensureInitializationCompleteAsync(Context context, String[] args, Handler handler, Runnable callback) {
        new InitializationStep(this, context, args, handler, callback, 1).run();
    }

    static void loadInBackground(FlutterLoader loader, Context context, String[] args, Handler handler, Runnable callback) {
        handler.post(new InitializationStep(loader, context, args, handler, callback, 0));
    }

    static void initOnMainThread(FlutterLoader loader, Context context, String[] args, Handler handler, Runnable callback) {
        String[] shellArgs = Arrays.copyOf(args, args.length + 1);
        shellArgs[args.length] = "--aot-shared-library-name=libapp.so";
        loader.jni.init(context, shellArgs, "flutter_assets");
        callback.run();
    }
}
