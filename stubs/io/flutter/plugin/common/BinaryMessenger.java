// Stand-in for the Flutter engine's messenger (the engine is not served). Messages are plain
// objects, no codec. The app's handlers are kept by channel name; the Dart side (a test, or the
// README's start) calls one with dartSend and reads the reply. What the app sends to Dart is kept
// in order in toDart.
package io.flutter.plugin.common;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BinaryMessenger {
    public final Map<String, BasicMessageChannel.MessageHandler<Object>> handlers = new ConcurrentHashMap<>();
    public final List<Object[]> toDart = new ArrayList<>();

    public void setMessageHandler(String channel, BasicMessageChannel.MessageHandler<Object> handler) {
        if (handler == null) handlers.remove(channel); else handlers.put(channel, handler);
    }

    /** Sends a message from the app to the Dart side. */
    public synchronized void send(String channel, Object message) {
        toDart.add(new Object[] {channel, message});
    }

    /** The Dart side: hands a message to the app's handler for channel; false when none. */
    public boolean dartSend(String channel, Object message, BasicMessageChannel.Reply<Object> reply) {
        BasicMessageChannel.MessageHandler<Object> handler = handlers.get(channel);
        if (handler == null) return false;
        handler.onMessage(message, reply);
        return true;
    }
}
