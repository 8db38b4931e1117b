package si.obvaro.app;

import android.content.Intent;

import io.flutter.plugin.common.MethodChannel.Result;

/** Runs one of three RproDiagnostics steps, chosen by which. */
public final class DiagnosticsTask implements Runnable {
    public final int which;
    public final Object a;
    public final Object b;

    public DiagnosticsTask(Object a, int which, Object b) {
        this.which = which;
        this.a = a;
        this.b = b;
    }

    @Override
    public void run() {
        switch (which) {
            case 24:
                RproDiagnostics.runShare((RproDiagnostics) a, (Result) b);
                return;
            case 25:
                RproDiagnostics.deliverReply((String) a, (Result) b);
                return;
            default:
                RproDiagnostics.showChooser((RproDiagnostics) a, (Intent) b);
                return;
        }
    }
}
