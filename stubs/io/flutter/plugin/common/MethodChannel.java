/*
 * Stand-in for the Flutter engine's MethodChannel. Replies travel as the engine's envelopes:
 * a one-element list for success, [code, message, details] for an error, null for notImplemented.
 */
package io.flutter.plugin.common;

import java.util.List;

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

    public void invokeMethod(String method, Object arguments) {
        invokeMethod(method, arguments, null);
    }

    public void invokeMethod(String method, Object arguments, Result callback) {
        messenger.send(name, new MethodCall(method, arguments), callback == null ? null : reply -> {
            if (reply == null) {
                callback.notImplemented();
            } else if (((List<?>) reply).size() == 1) {
                callback.success(((List<?>) reply).get(0));
            } else {
                List<?> error = (List<?>) reply;
                callback.error((String) error.get(0), (String) error.get(1), error.get(2));
            }
        });
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        // An exception thrown by the handler isn't caught here, so it reaches the caller of send,
        // where Flutter's MethodChannel catches it and replies with an error envelope.
        messenger.setMessageHandler(name, handler == null ? null : (message, reply) ->
                handler.onMethodCall((MethodCall) message, new Result() {
                    @Override
                    public void success(Object result) {
                        reply.reply(java.util.Collections.singletonList(result));
                    }

                    @Override
                    public void error(String errorCode, String errorMessage, Object errorDetails) {
                        reply.reply(java.util.Arrays.asList(errorCode, errorMessage, errorDetails));
                    }

                    @Override
                    public void notImplemented() {
                        reply.reply(null);
                    }
                }));
    }
}
