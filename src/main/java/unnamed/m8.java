package unnamed;

import java.util.function.Supplier;

import si.obvaro.app.RproDiagnostics;

/** Makes a lazily created value, chosen by which; 6 opens the diagnostics preferences. */
public final class m8 implements Supplier<Object> {
    public final int which;
    public final Object a;

    public m8(int which, Object a) {
        this.which = which;
        this.a = a;
    }

    @Override
    public Object get() {
        switch (which) {
            default:
                return RproDiagnostics.b((RproDiagnostics) a);
        }
    }
}
