// Stand-in for the Flutter engine's BasicMessageChannel: a named channel on the messenger stand-in.
package io.flutter.plugin.common;

public class BasicMessageChannel<T> {
    public interface MessageHandler<T> {
        void onMessage(T message, Reply<T> reply);
    }

    public interface Reply<T> {
        void reply(T reply);
    }

    private final BinaryMessenger messenger;
    private final String name;

    /**
     * Takes no codec; Flutter's constructor also needs a MessageCodec.
     */
    public BasicMessageChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    @SuppressWarnings("unchecked")
    public void setMessageHandler(MessageHandler<T> handler) {
        messenger.setMessageHandler(name, (MessageHandler<Object>) handler);
    }
}
