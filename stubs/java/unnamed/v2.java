// Stand-in for a library class (the Kotlin runtime's closeFinally), written from its callers.
package unnamed;

import java.io.Closeable;

public final class v2 {
    private v2() {
    }

    /** Closes the closeable; a failure to close is added to the pending throwable, if there is one. */
    public static void a(Closeable closeable, Throwable cause) {
        if (closeable == null) return;
        try {
            closeable.close();
        } catch (Throwable error) {
            if (cause == null) throw new RuntimeException(error);
            cause.addSuppressed(error);
        }
    }
}
