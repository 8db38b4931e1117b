package unnamed;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;

import java.util.List;

/** Calls made only on API 30 and later. */
public final class w00 {
    private w00() {
    }

    /** The recorded ends of the package's processes, newest first, at most max. */
    public static List<ApplicationExitInfo> f(ActivityManager manager, String packageName, int max) {
        return manager.getHistoricalProcessExitReasons(packageName, 0, max);
    }
}
