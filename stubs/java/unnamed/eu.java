// Stand-in for a library class (the Kotlin runtime's mapOf), written from its callers.
package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

public final class eu {
    private eu() {
    }

    /** A map of the pairs, in their order. */
    @SuppressWarnings("unchecked")
    public static <K, V> Map<K, V> h(ow... pairs) {
        Map<K, V> map = new LinkedHashMap<>();
        for (ow pair : pairs) map.put((K) pair.first, (V) pair.second);
        return map;
    }
}
