/*
 * Runs as a started foreground service for as long as generation work is in progress. Each start
 * command, the first as well as those sent when the count changes, rebuilds the ongoing notice
 * under the same id, so the title follows the latest working count. The first start also takes a
 * timed partial wake lock, which stays held across later starts and is released in onDestroy if it
 * has not already timed out.
 */
package si.obvaro.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class RproGenerationService extends Service {

    public static final Companion Companion = new Companion(null);

    private static final String CHANNEL = "generation_work";

    /**
     * A fixed id, so each startForeground replaces the same ongoing notice instead of adding
     * another.
     */
    private static final int ID = 7201;

    /**
     * 45 minutes, which is 2,700,000 ms.
     */
    private static final long WAKE_FOR_MS = 45L * 60L * 1000L;

    /**
     * Null until the first start command; set once and kept for the service's lifetime.
     */
    private PowerManager.WakeLock lock;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // A timed lock may already have expired, and releasing a lock that is not held throws,
        // hence the isHeld check.
        if (lock != null && lock.isHeld()) lock.release();
        lock = null;
        super.onDestroy();
    }

    // Started, not bound: has to outlive whatever asked for it.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A missing intent or extra counts as one job.
        int working = intent != null ? intent.getIntExtra("working", 1) : 1;
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel(
            CHANNEL, "Making", NotificationManager.IMPORTANCE_LOW
        ));
        Intent open = new Intent(this, MainActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent tap = PendingIntent.getActivity(
            this, 0, open,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        Notification notification = new Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_spark)
            .setContentTitle(working > 1 ? "Making " + working + " things" : "Making your result")
            .setContentText("Obvaro keeps working while you are away.")
            .setContentIntent(tap)
            .setOngoing(true)
            .build();
        // API 34 and later require a foreground service type at this call; data sync is the type
        // given here.
        if (Build.VERSION.SDK_INT >= 34) {
            startForeground(ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else {
            startForeground(ID, notification);
        }
        // Later start commands keep the existing lock, so they do not extend its 45-minute
        // timeout.
        if (lock == null) {
            PowerManager power = getSystemService(PowerManager.class);
            PowerManager.WakeLock grip = power.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK, "obvaro:generation"
            );
            // Timed, so the lock is released even if the service is never stopped.
            grip.acquire(WAKE_FOR_MS);
            lock = grip;
        }
        // START_NOT_STICKY: after the system kills the process, the service is not recreated.
        return Service.START_NOT_STICKY;
    }

    public static final class Companion {

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {
        }
    }
}
