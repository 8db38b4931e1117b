// Stand-in for a library class (the Kotlin runtime's listOf and readText), written from its callers.
package unnamed;

import java.io.IOException;
import java.io.Reader;
import java.util.Collections;
import java.util.List;

public final class y2 {
    private y2() {
    }

    /** A list of one item. */
    public static <T> List<T> g(T item) {
        return Collections.singletonList(item);
    }

    /** All the reader's text. */
    public static String j(Reader reader) throws IOException {
        StringBuilder text = new StringBuilder();
        char[] buffer = new char[8192];
        for (int n; (n = reader.read(buffer)) >= 0; ) text.append(buffer, 0, n);
        return text.toString();
    }
}
