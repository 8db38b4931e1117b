// Stand-in for a library class (the Kotlin runtime's empty list), written from its callers.
package unnamed;

import java.util.Collections;
import java.util.List;

public final class ye {
    private ye() {
    }

    /** The empty list. */
    @SuppressWarnings("rawtypes")
    public static final List d = Collections.emptyList();
}
