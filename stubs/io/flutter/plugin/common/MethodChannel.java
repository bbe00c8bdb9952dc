// Stand-in for the Flutter engine's MethodChannel. A call from Dart is a MethodCall message; the
// reply is the standard envelope: [result] on success, [code, message, details] on error, null
// when not implemented.
package io.flutter.plugin.common;

import java.util.Arrays;

public class MethodChannel {
    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }

    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setMessageHandler(name, handler == null ? null : (message, reply) ->
            handler.onMethodCall((MethodCall) message, new Result() {
                public void success(Object result) {
                    reply.reply(Arrays.asList(result));
                }

                public void error(String errorCode, String errorMessage, Object errorDetails) {
                    reply.reply(Arrays.asList(errorCode, errorMessage, errorDetails));
                }

                public void notImplemented() {
                    reply.reply(null);
                }
            }));
    }

    public void invokeMethod(String method, Object arguments) {
        messenger.send(name, new MethodCall(method, arguments));
    }
}
