// Stand-in for the Flutter engine's MethodChannel.Result, written from its callers.
package unnamed;

/** The one reply to a call from the Dart side. */
public interface su {
    /** Success with a value. */
    void c(Object value);

    /** An error with its code, message and details. */
    void b(String code, String message, Object details);

    /** The method is not implemented. */
    void a();
}
