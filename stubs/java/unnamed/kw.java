// Stand-in for a library class (the Kotlin runtime's setOf), written from its callers.
package unnamed;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

public final class kw {
    private kw() {
    }

    /** A set of the items. */
    @SafeVarargs
    public static <T> Set<T> x(T... items) {
        return new LinkedHashSet<>(Arrays.asList(items));
    }
}
