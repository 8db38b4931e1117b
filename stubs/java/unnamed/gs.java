// Stand-in for a library type (the Kotlin runtime's Lazy), written from its callers.
package unnamed;

/** A value made when it is first read. */
public interface gs {
    Object getValue();
}
