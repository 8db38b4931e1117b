// Stand-in for a library class (the Kotlin runtime's collection over an array), written from its callers.
package unnamed;

import java.util.AbstractCollection;
import java.util.Arrays;
import java.util.Iterator;

/** A collection over the array's items. */
public final class n3<T> extends AbstractCollection<T> {
    private final T[] values;

    public n3(T[] values) {
        this.values = values;
    }

    @Override
    public Iterator<T> iterator() {
        return Arrays.asList(values).iterator();
    }

    @Override
    public int size() {
        return values.length;
    }
}
