/*
 * Stand-in for the Flutter engine's messenger interface (the engine can't be had here). Messages are
 * plain objects instead of encoded bytes; DartMessenger carries them between the platform and Dart ends.
 */
package io.flutter.plugin.common;

public interface BinaryMessenger {
    interface BinaryMessageHandler {
        void onMessage(Object message, BinaryReply reply);
    }

    interface BinaryReply {
        void reply(Object reply);
    }

    /** Delivers the message to the handler that the other end registered under this channel name. */
    void send(String channel, Object message, BinaryReply callback);

    void setMessageHandler(String channel, BinaryMessageHandler handler);
}
