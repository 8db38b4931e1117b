/*
 * Carries one deferred RproDiagnostics step as a Runnable: the constructor stores a selector and
 * two untyped values, and run casts them to whatever types the chosen step takes, so a caller must
 * pair each selector with matching objects.
 */
package si.obvaro.app;

import android.content.Intent;

import io.flutter.plugin.common.MethodChannel.Result;

/** Runs one of three RproDiagnostics steps, chosen by which, on its subject and argument. */
public final class DiagnosticsTask implements Runnable {
    public final int which;
    public final Object subject;
    public final Object argument;

    public DiagnosticsTask(Object subject, int which, Object argument) {
        this.which = which;
        this.subject = subject;
        this.argument = argument;
    }

    @Override
    public void run() {
        switch (which) {
            case 24:
                RproDiagnostics.runShare((RproDiagnostics) subject, (Result) argument);
                return;
            case 25:
                RproDiagnostics.deliverReply((String) subject, (Result) argument);
                return;
            // Every selector other than 24 and 25 lands here, so subject must then be an
            // RproDiagnostics and argument an Intent.
            default:
                RproDiagnostics.showChooser((RproDiagnostics) subject, (Intent) argument);
                return;
        }
    }
}
