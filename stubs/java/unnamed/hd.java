// Stand-in for a library class (the Kotlin runtime's constructor marker), written from its callers.
package unnamed;

/** Marks the synthetic constructors of companion objects; never created. */
public final class hd {
    private hd() {
    }
}
