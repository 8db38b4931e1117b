// Stand-in for a library class (the Kotlin runtime's Pair), written from its callers.
package unnamed;

/** A pair of values. */
public final class ow {
    public final Object first;
    public final Object second;

    public ow(Object first, Object second) {
        this.first = first;
        this.second = second;
    }
}
