// Stand-in for the Flutter engine's JNI bridge. No native engine runs here: init keeps the shell
// arguments (the AOT library among them) and the assets bundle it was given.
package io.flutter.embedding.engine;

import android.content.Context;

public class FlutterJNI {
    public String[] args;
    public String bundlePath;

    public void init(Context context, String[] args, String bundlePath) {
        this.args = args;
        this.bundlePath = bundlePath;
    }
}
