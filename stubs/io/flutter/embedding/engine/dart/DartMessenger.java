/*
 * Stand-in for the Flutter engine's messenger between the platform and Dart (the engine can't be had
 * here). It has two ends: what one end sends reaches the handler that the other end registered under
 * the same channel name, on the calling thread; a message without a handler is answered with null.
 */
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class DartMessenger {
    private final End platform = new End();
    private final End dart = new End();

    /** The end that plug-ins get through FlutterPluginBinding. */
    public BinaryMessenger getPlatformSide() {
        return platform;
    }

    /** The end that the Dart code of the app uses. */
    public BinaryMessenger getDartSide() {
        return dart;
    }

    private final class End implements BinaryMessenger {
        private final Map<String, BinaryMessageHandler> handlers = new ConcurrentHashMap<>();

        @Override
        public void send(String channel, Object message, BinaryReply callback) {
            BinaryMessageHandler handler = (this == platform ? dart : platform).handlers.get(channel);
            BinaryReply reply = callback == null ? answer -> { } : callback;
            if (handler == null) {
                reply.reply(null);
            } else {
                handler.onMessage(message, reply);
            }
        }

        @Override
        public void setMessageHandler(String channel, BinaryMessageHandler handler) {
            if (handler == null) {
                handlers.remove(channel);
            } else {
                handlers.put(channel, handler);
            }
        }
    }
}
