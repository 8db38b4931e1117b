// Stand-in for the Flutter engine's BinaryMessenger, written from its callers: the channels' handlers
// by name. The Dart side does not run here: whoever plays it calls call and sets dart.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public final class BinaryMessenger {
    final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    /** The Dart side's end: gets each call that the app sends, or null when nobody listens. */
    public Dart dart;

    public interface Dart {
        void receive(String channel, String method, Object arguments, MethodChannel.Result reply);
    }

    /** The Dart side calls a channel; a channel without a handler answers not implemented. */
    public void call(String channel, String method, Object arguments, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            result.a();
            return;
        }
        try {
            handler.onMethodCall(new MethodCall(method, arguments), result);
        } catch (Exception error) {
            result.b("error", error.getMessage(), null);
        }
    }

    void toDart(String channel, String method, Object arguments, MethodChannel.Result reply) {
        if (dart != null) dart.receive(channel, method, arguments, reply);
    }
}
