// Stand-in for a library class (the Kotlin runtime's collectionSizeOrDefault), written from its callers.
package unnamed;

import java.util.Collection;

public final class v7 {
    private v7() {
    }

    /** The size of a collection, or 10 for any other iterable. */
    public static int t(Iterable<?> items) {
        return items instanceof Collection ? ((Collection<?>) items).size() : 10;
    }
}
