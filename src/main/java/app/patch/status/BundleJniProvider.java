/*
 * Supplies the FlutterJNI instance for a Flutter engine that loads from a patched archive and
 * bundle. `createJni` builds a fresh PatchedFlutterJNI from the context and the two stored paths
 * on each call.
 */
package app.patch.status;

import android.content.Context;

import io.flutter.embedding.engine.FlutterJNI;

import jni.JniFactory;
import kotlin.jvm.internal.Intrinsics;

public final class BundleJniProvider extends JniFactory {
    public final String archivePath;
    public final String bundlePath;
    public final Context context;

    public BundleJniProvider(Context context, String archivePath, String bundlePath) {
        // Both paths must be non-null. The context is not checked.
        Intrinsics.checkNotNullParameter(archivePath, "archivePath");
        Intrinsics.checkNotNullParameter(bundlePath, "bundlePath");
        this.context = context;
        this.archivePath = archivePath;
        this.bundlePath = bundlePath;
    }

    @Override // jni.JniFactory
    public final FlutterJNI createJni() {
        String archivePath = this.archivePath;
        String bundlePath = this.bundlePath;
        Context context = this.context;
        return new PatchedFlutterJNI(context, archivePath, bundlePath);
    }
}
