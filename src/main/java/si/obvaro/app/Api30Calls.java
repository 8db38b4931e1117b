package si.obvaro.app;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;

import java.util.List;

/** Calls made only on API 30 and later. */
public final class Api30Calls {
    private Api30Calls() {
    }

    /** The recorded ends of the package's processes, newest first, at most max. */
    public static List<ApplicationExitInfo> exitReasons(ActivityManager manager, String packageName, int max) {
        return manager.getHistoricalProcessExitReasons(packageName, 0, max);
    }
}
