package si.obvaro.app;

import kotlin.jvm.functions.Function0;

/** Makes a lazily created value, chosen by which; 6 opens the diagnostics preferences. */
public final class LazyInitializer implements Function0<Object> {
    public final int which;
    public final Object owner;

    public LazyInitializer(int which, Object owner) {
        this.which = which;
        this.owner = owner;
    }

    @Override
    public Object invoke() {
        switch (which) {
            default:
                return RproDiagnostics.openPreferences((RproDiagnostics) owner);
        }
    }
}
