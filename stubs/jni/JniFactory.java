// Stand-in for the Flutter engine's JNI factory: makes the FlutterJNI that an engine runs on.
package jni;

import io.flutter.embedding.engine.FlutterJNI;

public class JniFactory {
    public FlutterJNI createJni() {
        return new FlutterJNI();
    }
}
