/*
 * Keeps the application context used to start and stop RproAgentService, and leads the user
 * through notification permission and then exemption from battery optimizations. install must run
 * first; until then start and stop return false. Touching Native in install loads the rpro_ffi
 * library and registers this class with it.
 */
package si.obvaro.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import kotlin.collections.ArraysKt;

public final class RproAgentHost {
    public static final RproAgentHost INSTANCE = new RproAgentHost();

    /**
     * Declared volatile so a context set by install is seen by start and stop on whichever thread
     * calls them.
     */
    private static volatile Context context;
    private static boolean askedBackground;

    private RproAgentHost() {
    }

    private final void askToRunInBackground(Activity activity) {
        if (askedBackground) {
            return;
        }
        // The flag is set before any check, so the ask is made at most once per process, even when
        // it returns early or startActivity fails.
        askedBackground = true;
        PowerManager pm = activity.getSystemService(PowerManager.class);
        if (pm == null || pm.isIgnoringBatteryOptimizations(activity.getPackageName())) {
            return;
        }
        Intent ask;
        try {
            // The requested permissions in the manifest choose the screen: the direct exemption
            // request when the ArraysKt.contains check on that list passes for
            // REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, and the app's details page otherwise or if the
            // lookup throws.
            String[] requested = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
            if (requested != null && ArraysKt.contains(requested, "android.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS")) {
                ask = new Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", Uri.parse("package:" + activity.getPackageName()));
            } else {
                ask = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + activity.getPackageName()));
            }
        } catch (Exception e) {
            ask = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + activity.getPackageName()));
        }
        try {
            activity.startActivity(ask);
        } catch (Exception e2) {
            Log.w("rpro-diag", "BACKGROUND_ASK refused: " + e2.getClass().getSimpleName());
        }
    }

    public static final boolean start() {
        Context ctx = context;
        if (ctx == null) {
            return false;
        }
        try {
            ctx.startForegroundService(new Intent(ctx, RproAgentService.class));
            return true;
        } catch (Exception e) {
            Log.w("rpro-diag", "AGENT_SERVICE start refused: " + e.getClass().getSimpleName());
            return false;
        }
    }

    public static final boolean stop() {
        Context ctx = context;
        if (ctx == null) {
            return false;
        }
        ctx.stopService(new Intent(ctx, RproAgentService.class));
        return true;
    }

    public final void askForNotifications(Activity activity) {
        // When the permission still has to be requested, the background ask is not made from here.
        if (Build.VERSION.SDK_INT < 33 || activity.checkSelfPermission("android.permission.POST_NOTIFICATIONS") == PackageManager.PERMISSION_GRANTED) {
            askToRunInBackground(activity);
            return;
        }
        activity.requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 7101);
    }

    public final void install(Context app) {
        context = app.getApplicationContext();
        Native.INSTANCE.nativeRegister(RproAgentHost.class);
    }

    public static final class Native {
        public static final Native INSTANCE = new Native();

        private Native() {
        }

        public static final native void nativeRegister(Class<?> cls);

        public static final native void nativeStopRequested();

        static {
            System.loadLibrary("rpro_ffi");
        }
    }

}
