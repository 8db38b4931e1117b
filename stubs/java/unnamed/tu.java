// Stand-in for the Flutter engine's MethodChannel, written from its callers.
package unnamed;

/** A named channel between the app and the Dart side, over the engine's messenger. */
public final class tu {
    private final di.Messenger messenger;
    private final String name;

    public tu(di.Messenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    /** Sets the handler of the Dart side's calls, or clears it with null. */
    public void b(ru handler) {
        if (handler == null) messenger.handlers.remove(name);
        else messenger.handlers.put(name, handler);
    }

    /** Sends a call to the Dart side. */
    public void a(String method, Object arguments, su callback) {
        messenger.toDart(name, method, arguments, callback);
    }
}
