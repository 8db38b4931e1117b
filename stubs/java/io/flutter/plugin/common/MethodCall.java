// Stand-in for the Flutter engine's MethodCall, written from its callers.
package io.flutter.plugin.common;

import java.util.Map;

/** A call from the Dart side: the method's name and its arguments. */
public final class MethodCall {
    public final String a;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.a = method;
        this.arguments = arguments;
    }

    /** The argument of that name, or null. */
    public Object a(String key) {
        return arguments instanceof Map ? ((Map<?, ?>) arguments).get(key) : null;
    }
}
