// Stand-in for the Flutter engine: a messenger (the Dart executor), a plugin registry that
// attaches what is added, and a JNI from the given factory, inited through the loader.
package io.flutter.embedding.engine;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import io.flutter.embedding.engine.loader.FlutterLoader;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;

import java.util.ArrayList;
import java.util.List;

import jni.JniFactory;

public class FlutterEngine {
    private final BinaryMessenger dartExecutor = new BinaryMessenger();
    private final FlutterJNI flutterJNI;
    private final List<FlutterPlugin> plugins;

    public FlutterEngine(Context context, JniFactory jniFactory) {
        Context app = context.getApplicationContext();
        flutterJNI = jniFactory.createJni();
        plugins = new ArrayList<FlutterPlugin>() {
            @Override
            public boolean add(FlutterPlugin plugin) {
                // Attaches on every add, even a second plugin of the same class; Flutter's
                // registry skips a plugin whose class is already registered.
                plugin.onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(app, dartExecutor));
                return super.add(plugin);
            }
        };
        new FlutterLoader(flutterJNI).ensureInitializationCompleteAsync(app, new String[0], new Handler(Looper.getMainLooper()), () -> { });
    }

    public BinaryMessenger getDartExecutor() {
        return dartExecutor;
    }

    public FlutterJNI getFlutterJNI() {
        return flutterJNI;
    }

    public List<FlutterPlugin> getPlugins() {
        return plugins;
    }
}
