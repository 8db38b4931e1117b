package unnamed;

import kotlin.jvm.functions.Function0;

import si.obvaro.app.RproDiagnostics;

/** Makes a lazily created value, chosen by which; 6 opens the diagnostics preferences. */
public final class m8 implements Function0<Object> {
    public final int which;
    public final Object a;

    public m8(int which, Object a) {
        this.which = which;
        this.a = a;
    }

    @Override
    public Object invoke() {
        switch (which) {
            default:
                return RproDiagnostics.b((RproDiagnostics) a);
        }
    }
}
