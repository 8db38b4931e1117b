package si.obvaro.app;

import kotlin.jvm.functions.Function0;

/** Makes a lazily created value, chosen by which; 6 opens the diagnostics preferences. */
public final class LazyInitializer implements Function0<Object> {
    public final int which;
    public final Object a;

    public LazyInitializer(int which, Object a) {
        this.which = which;
        this.a = a;
    }

    @Override
    public Object invoke() {
        switch (which) {
            default:
                return RproDiagnostics.openPreferences((RproDiagnostics) a);
        }
    }
}
