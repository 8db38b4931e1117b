/*
 * Keeps generation running and tells the user when it finishes. keepAlive starts or stops
 * RproGenerationService according to the number of running jobs. notice posts a completion
 * notification only while no activity is started. install has to run first: it stores the
 * application context that both methods need, hooks the lifecycle callbacks that maintain the
 * visible count, and passes this class to nativeRegister.
 */
package si.obvaro.app;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

// Keeps generation alive through a foreground service and posts a
// notification when a result is ready while no activity is visible.
public final class RproGenerationHost {

    public static final RproGenerationHost INSTANCE = new RproGenerationHost();

    /**
     * Channel for completion notices; separate from the service's own channel.
     */
    private static final String DONE_CHANNEL = "generation_done";

    // Clear of the services' ongoing notices, 7101 and 7201.
    private static final int DONE_BASE = 7300;

    /**
     * Application context stored by install; the static methods return false while it is null.
     */
    private static volatile Context context;

    // Number of started, not yet stopped activities.
    static volatile int visible;

    private RproGenerationHost() {
    }

    /**
     * A positive working count starts the service in the foreground and carries the count, which
     * the service shows in its title (3 becomes "Making 3 things"); zero or less stops the
     * service.
     */
    public static boolean keepAlive(int working) {
        Context android = context;
        if (android == null) return false;
        try {
            Intent intent = new Intent(android, RproGenerationService.class)
                .putExtra("working", working);
            if (working > 0) android.startForegroundService(intent);
            else android.stopService(intent);
            return true;
        } catch (Exception e) {
            // The OS can refuse to start a foreground service.
            Log.w("rpro-diag", "GENERATION_SERVICE keepAlive(" + working
                + ") refused: " + e.getClass().getSimpleName());
            return false;
        }
    }

    /**
     * Returns true when a notice was posted or deliberately held back because an activity is
     * visible, and false when there is no context or the notification permission is missing.
     */
    public static boolean notice(int id, String title, String body) {
        Context android = context;
        if (android == null) return false;
        // No notification while an activity is on screen.
        if (visible > 0) return true;
        // From API 33 on, posting needs the POST_NOTIFICATIONS runtime permission.
        if (Build.VERSION.SDK_INT >= 33
            && android.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) return false;
        NotificationManager manager = android.getSystemService(NotificationManager.class);
        // Creating a channel that already exists changes nothing, so this runs on every notice.
        manager.createNotificationChannel(new NotificationChannel(DONE_CHANNEL, "Ready", NotificationManager.IMPORTANCE_DEFAULT));
        Intent open = new Intent(android, MainActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_IMMUTABLE keeps the intent fixed; FLAG_UPDATE_CURRENT reuses the one PendingIntent
        // with request code 0.
        PendingIntent tap = PendingIntent.getActivity(
            android, 0, open,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        Notification notification = new Notification.Builder(android, DONE_CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_spark)
            .setContentTitle(title)
            .setContentText(body)
            .setContentIntent(tap)
            .setAutoCancel(true)
            .build();
        // Each id gets its own slot, and posting the same id replaces the earlier notice. For
        // example, id 3 posts as 7303.
        manager.notify(DONE_BASE + id, notification);
        return true;
    }

    public void askForNotifications(Activity host) {
        RproAgentHost.INSTANCE.askForNotifications(host);
    }

    public void install(Application app) {
        context = app.getApplicationContext();
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStarted(Activity a) {
                // Counts starts rather than resumes, so an activity that is paused but still
                // partly on screen still holds back notices.
                visible++;
            }

            @Override
            public void onActivityStopped(Activity a) {
                // The guard keeps the count from going below zero when a stop arrives without a
                // matching start, for example for an activity started before install.
                if (visible > 0) visible--;
            }

            @Override
            public void onActivityCreated(Activity a, Bundle b) {
            }

            @Override
            public void onActivityResumed(Activity a) {
            }

            @Override
            public void onActivityPaused(Activity a) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity a, Bundle b) {
            }

            @Override
            public void onActivityDestroyed(Activity a) {
            }
        });
        Native.nativeRegister(RproGenerationHost.class);
    }

    public static final class Native {

        static {
            System.loadLibrary("rpro_ffi");
        }

        public static final Native INSTANCE = new Native();

        private Native() {
        }

        public static native void nativeRegister(Class<?> host);
    }
}
