// Stand-in for a library class (the Kotlin runtime's listOf over an array), written from its callers.
package unnamed;

import java.util.Arrays;
import java.util.List;

public final class u7 {
    private u7() {
    }

    /** A list of the array's items. */
    public static <T> List<T> s(T[] items) {
        return Arrays.asList(items);
    }
}
