// Stand-in for a library class (the Kotlin runtime's collection functions), written from its callers.
package unnamed;

import java.util.ArrayList;
import java.util.List;

public final class t7 {
    private t7() {
    }

    /** A list copy of the items. */
    public static <T> List<T> B(Iterable<? extends T> items) {
        List<T> list = new ArrayList<>();
        for (T item : items) list.add(item);
        return list;
    }

    /** All items but the first n. */
    public static <T> List<T> w(Iterable<? extends T> items, int n) {
        List<T> list = B(items);
        return new ArrayList<>(list.subList(Math.min(n, list.size()), list.size()));
    }
}
