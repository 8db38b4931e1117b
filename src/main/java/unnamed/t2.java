package unnamed;

import android.content.Intent;

import io.flutter.plugin.common.MethodChannel.Result;

import si.obvaro.app.RproDiagnostics;

/** Runs one of three RproDiagnostics steps, chosen by which. */
public final class t2 implements Runnable {
    public final int which;
    public final Object a;
    public final Object b;

    public t2(Object a, int which, Object b) {
        this.which = which;
        this.a = a;
        this.b = b;
    }

    @Override
    public void run() {
        switch (which) {
            case 24:
                RproDiagnostics.a((RproDiagnostics) a, (Result) b);
                return;
            case 25:
                RproDiagnostics.d((String) a, (Result) b);
                return;
            default:
                RproDiagnostics.c((RproDiagnostics) a, (Intent) b);
                return;
        }
    }
}
