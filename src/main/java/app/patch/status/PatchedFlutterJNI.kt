/*
 * Replaces the engine's init arguments so that it runs the patch. Any --aot-shared-library-name=
 * argument is rewritten to the libapp.so extracted beside the archive for the first device ABI
 * that has one, and patchBundlePath replaces the bundle path the caller passed. When no such file
 * exists, the arguments pass through unchanged but the bundle path is still replaced.
 */
package app.patch.status

import android.content.Context
import android.os.Build
import io.flutter.embedding.engine.FlutterJNI
import java.io.File

/**
 * The engine's JNI for an installed patch: when the loader inits it, the AOT library is the one
 * taken from the patch archive for this device's ABI, and the assets bundle is the patch's.
 */
class PatchedFlutterJNI(
    private val context: Context,
    private val archivePath: String,
    private val patchBundlePath: String,
) : FlutterJNI() {
    override fun init(context: Context, args: Array<String>, bundlePath: String) {
        val dir = File(archivePath).parentFile
        val library = Build.SUPPORTED_ABIS.map { File(dir, "lib/$it/libapp.so") }.firstOrNull { it.isFile }
        val patched = args.map { if (library != null && it.startsWith(AOT_LIBRARY)) AOT_LIBRARY + library.path else it }
        super.init(context, patched.toTypedArray(), patchBundlePath)
    }

    private companion object {
        const val AOT_LIBRARY = "--aot-shared-library-name="
    }
}
