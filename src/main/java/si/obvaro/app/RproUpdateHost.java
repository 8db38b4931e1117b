package si.obvaro.app;

import android.app.Activity;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;

/**
 * The Android half of the update worker.
 *
 * This build is installed and updated by Google Play, so the native install
 * methods refuse: a obvaro the Dart side can report, rather than an update
 * screen that simply does nothing.
 */
public final class RproUpdateHost implements MethodCallHandler {
    public RproUpdateHost(final Activity activity) {
    }

    @Override
    public void onMethodCall(final MethodCall call, final Result result) {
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

    public void register(final FlutterEngine flutterEngine) {
        // The channel is kept so unregister can detach this handler.
        channel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "rpro.io/update");
        channel.setMethodCallHandler(this);
    }

    /** There is nothing to do on resume here. */
    public void onResumed() {
    }

    /** Detaches this host from its channel. */
    public void unregister() {
        // The null check makes unregister harmless before register or when called twice.
        if (channel != null) channel.setMethodCallHandler(null);
        channel = null;
    }

    private MethodChannel channel;
}
