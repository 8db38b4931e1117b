package si.obvaro.app;

import android.app.Activity;

import unnamed.di;
import unnamed.pu;
import unnamed.ru;
import unnamed.su;
import unnamed.tu;

/**
 * The Android half of the update worker.
 *
 * This build is installed and updated by Google Play, so the native install
 * methods refuse: a obvaro the Dart side can report, rather than an update
 * screen that simply does nothing.
 */
public final class RproUpdateHost implements ru {
    public RproUpdateHost(final Activity activity) {
    }

    @Override
    public void onMethodCall(final pu call, final su result) {
        switch (call.a) {
            case "install":
            case "confirm":
                // Play Store owns every byte of this build, so there is no
                // package to fetch, verify or install.
                result.b("no_native_update", "this build is installed and updated by Google Play", null);
                break;
            case "cancel":
                // Nothing is running, so there is nothing to cancel.
                result.c(null);
                break;
            default:
                result.a();
        }
    }

    public void register(final di flutterEngine) {
        // The channel is kept so unregister can detach this handler.
        channel = new tu(flutterEngine.c.h, "rpro.io/update");
        channel.b(this);
    }

    /** There is nothing to do on resume here. */
    public void onResumed() {
    }

    /** Detaches this host from its channel. */
    public void unregister() {
        // The null check makes unregister harmless before register or when called twice.
        if (channel != null) channel.b(null);
        channel = null;
    }

    private tu channel;
}
