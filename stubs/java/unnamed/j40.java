// Stand-in for a library class (the Kotlin runtime's appendElement), written from its callers.
package unnamed;

import java.util.function.Function;

public final class j40 {
    private j40() {
    }

    /** Appends the element, through the transform when one is given. */
    public static void a(StringBuilder builder, Object element, Function<Object, CharSequence> transform) {
        if (transform != null) builder.append(transform.apply(element));
        else builder.append(element);
    }
}
