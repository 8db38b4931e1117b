/*
 * Foreground service that keeps the agent link running. Each start shows an ongoing notification
 * with a Stop action and holds a wake lock and a Wi-Fi lock until the service is destroyed.
 * Pressing Stop comes back into onStartCommand, which then only calls nativeStopRequested.
 */
package si.obvaro.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class RproAgentService extends Service {
    public static final Companion Companion = new Companion(null);
    private static final String CHANNEL = "agent_link";
    private static final String ACTION_STOP = "si.obvaro.app.AGENT_STOP";
    private static final int ID = 7101;
    private PowerManager.WakeLock wake;
    private WifiManager.WifiLock wifi;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not offered; the service is only started.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A stop request skips the notification and the locks and does nothing else here.
        if (Intrinsics.areEqual(intent != null ? intent.getAction() : null, ACTION_STOP)) {
            RproAgentHost.Native.INSTANCE.nativeStopRequested();
            return Service.START_NOT_STICKY;
        }
        getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(CHANNEL, "Agent link", NotificationManager.IMPORTANCE_LOW));
        Intent stop = new Intent(this, RproAgentService.class).setAction(ACTION_STOP);
        // The PendingIntent targets this service with ACTION_STOP, so pressing Stop delivers a
        // start command that the branch above handles.
        PendingIntent stopPending = PendingIntent.getService(this, 0, stop, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = new Notification.Builder(this, CHANNEL).setSmallIcon(android.R.drawable.stat_notify_sync).setContentTitle("Obvaro agent link is on").setContentText("An agent you connected can read, look at and edit your open project.").setOngoing(true).addAction(new Notification.Action.Builder(null, "Stop", stopPending).build());
        Notification note = builder.build();
        // From API 34 a foreground service type is passed to startForeground; older releases use
        // the overload without a type.
        if (Build.VERSION.SDK_INT >= 34) {
            startForeground(ID, note, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
        } else {
            startForeground(ID, note);
        }
        // Locks are created and acquired only on the first start, and later starts reuse them.
        // Reference counting is off, so the single release in onDestroy is enough.
        if (this.wake == null) {
            PowerManager power = getSystemService(PowerManager.class);
            PowerManager.WakeLock newWakeLock = power != null ? power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "obvaro:agent-link") : null;
            this.wake = newWakeLock;
            if (newWakeLock != null) {
                newWakeLock.setReferenceCounted(false);
                newWakeLock.acquire();
            }
        }
        if (this.wifi == null) {
            WifiManager wm = getApplicationContext().getSystemService(WifiManager.class);
            WifiManager.WifiLock lock = wm != null ? wm.createWifiLock(WifiManager.WIFI_MODE_FULL_LOW_LATENCY, "obvaro:agent-link") : null;
            this.wifi = lock;
            if (lock != null) {
                lock.setReferenceCounted(false);
                lock.acquire();
            }
        }
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        PowerManager.WakeLock wakeLock = this.wake;
        // Each lock is released only if it is still held, and then its field is cleared so nothing
        // refers to a released lock.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        this.wake = null;
        WifiManager.WifiLock wifiLock = this.wifi;
        if (wifiLock != null && wifiLock.isHeld()) {
            wifiLock.release();
        }
        this.wifi = null;
        super.onDestroy();
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {
        }

    }
}
