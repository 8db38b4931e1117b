// Stand-in for a library class (the Kotlin runtime's synchronized lazy), written from its callers.
package unnamed;

import java.util.function.Supplier;

/** Makes its value once, under a lock, on the first read. */
public final class b50 implements gs {
    private Supplier<?> initializer;
    private Object value;

    public b50(Supplier<?> initializer) {
        this.initializer = initializer;
    }

    @Override
    public synchronized Object getValue() {
        if (initializer != null) {
            value = initializer.get();
            initializer = null;
        }
        return value;
    }
}
