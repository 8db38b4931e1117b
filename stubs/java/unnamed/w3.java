// Stand-in for a library class (the Kotlin runtime's array contains), written from its callers.
package unnamed;

public final class w3 {
    private w3() {
    }

    /** Whether the array holds the element. */
    public static boolean k(Object element, Object[] array) {
        for (Object item : array) {
            if (dr.a(element, item)) return true;
        }
        return false;
    }
}
