// Stand-in for a library class (the Kotlin runtime's Charsets), written from its callers.
package unnamed;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public final class r6 {
    private r6() {
    }

    public static final Charset a = StandardCharsets.UTF_8;
}
