// Stand-in for the Flutter engine's MethodChannel, with its Result and MethodCallHandler, written
// from their callers.
package io.flutter.plugin.common;

import java.io.IOException;

/** A named channel between the app and the Dart side, over the engine's messenger. */
public final class MethodChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    /** Sets the handler of the Dart side's calls, or clears it with null. */
    public void setMethodCallHandler(MethodCallHandler handler) {
        if (handler == null) messenger.handlers.remove(name);
        else messenger.handlers.put(name, handler);
    }

    /** Sends a call to the Dart side. */
    public void invokeMethod(String method, Object arguments, Result callback) {
        messenger.toDart(name, method, arguments, callback);
    }

    /** The one reply to a call from the Dart side. */
    public interface Result {
        /** Success with a value. */
        void c(Object value);

        /** An error with its code, message and details. */
        void b(String code, String message, Object details);

        /** The method is not implemented. */
        void a();
    }

    /** Handles the calls that the Dart side makes on a channel. */
    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result) throws IOException;
    }
}
