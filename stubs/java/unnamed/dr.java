// Stand-in for a library class (the Kotlin runtime's intrinsics), written from its callers.
package unnamed;

public final class dr {
    private dr() {
    }

    /** Null-safe equality. */
    public static boolean a(Object first, Object second) {
        return first == null ? second == null : first.equals(second);
    }
}
