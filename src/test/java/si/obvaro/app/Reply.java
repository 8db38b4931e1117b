package si.obvaro.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import io.flutter.plugin.common.MethodChannel.Result;

import java.io.FileInputStream;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** What a channel answered to one call of the Dart side; and the start, as the tests drive it. */
final class Reply implements Result {
    String kind;
    Object value;
    String code;

    static Reply call(MainActivity activity, String channel, String method, Object arguments) {
        Reply reply = new Reply();
        activity.getFlutterEngine().getDartExecutor().getBinaryMessenger().call(channel, method, arguments, reply);
        return reply;
    }

    static ActivityController<MainActivity> launch(Intent intent) {
        // Descriptors handed to the Dart side are its to close: no leak warnings for them.
        dalvik.system.CloseGuard.setEnabled(false);
        // Each test's app has its own data folder; FileProvider keeps its roots for the process.
        ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(androidx.core.content.FileProvider.class, "sCache").clear();
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /** Runs the main looper, the app's other loopers and its threads until the reply has come. */
    Reply await() throws InterruptedException {
        for (int i = 0; i < 500 && kind == null; i++) {
            settle();
            Thread.sleep(10);
        }
        return this;
    }

    /** What the Dart side reads from a descriptor it was handed. */
    static byte[] read(Object fd) throws Exception {
        try (FileInputStream in = new FileInputStream("/proc/self/fd/" + fd)) {
            return in.readAllBytes();
        }
    }

    static void settle() {
        for (int i = 0; i < 3; i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper.getThread().isAlive()) shadowOf(looper).idle();
            }
        }
    }

    @Override
    public void c(Object value) {
        kind = "ok";
        this.value = value;
    }

    @Override
    public void b(String code, String message, Object details) {
        kind = "error";
        this.code = code;
    }

    @Override
    public void a() {
        kind = "notImplemented";
    }
}
