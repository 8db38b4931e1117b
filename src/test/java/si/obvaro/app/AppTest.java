/*
 * Robolectric tests for the application's start-up and its background hosts: which advertising
 * SDKs start for which country, the generation and agent foreground services with their locks and
 * notices, and the order of permission asks. Effects are read through shadows of the log,
 * notification manager, power manager and started services, apart from one reflected lock field
 * and reset static fields.
 */
package si.obvaro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

import si.obvaro.dev.FfiCalls;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private static final Application APP = RuntimeEnvironment.getApplication();

    /**
     * Collects the messages logged under the application's tag and then clears the log, so each
     * call returns only what was logged since the previous call.
     */
    private static List<String> adLog() {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(RproPlayApplication.TAG)) lines.add(item.msg);
        ShadowLog.clear();
        return lines;
    }

    /**
     * Looks up the notification posted under an id in the shadow notification manager; the result
     * is null when nothing is posted there.
     */
    private static Notification shown(int id) {
        return shadowOf(APP.getSystemService(NotificationManager.class)).getNotification(id);
    }

    /** The system runs a started service: made once, then each start goes to the same instance. */
    private static <T extends Service> ServiceController<T> run(ServiceController<T> service, Class<T> type) {
        // Takes the next start request the app made and fails the test if it names a different
        // service class than expected.
        Intent started = shadowOf(APP).getNextStartedService();
        assertEquals(type.getName(), started.getComponent().getClassName());
        // A null controller means this is the first start, so the service is built from that
        // intent and created; later starts reuse the controller passed in.
        if (service == null) service = Robolectric.buildService(type, started).create();
        return service.withIntent(started).startCommand(0, 1);
    }

    @Test
    public void startsTikTokThenMetaOutsideConsentFirstCountries() {
        // With the default configuration the country resolves to US, and the two advertising SDKs
        // start in the order logged.
        assertEquals(Arrays.asList("TikTok started (country 'US')", "Meta started (country 'US')"), adLog());
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void simThenNetworkThenLocaleDecideTheCountry() {
        // Under the de-rDE locale with no SIM or network country, the locale's DE is used, and DE
        // holds both SDKs back.
        assertEquals(Arrays.asList("advertising SDKs not started: country 'DE' asks for consent first or is unknown"), adLog());
        TelephonyManager telephony = APP.getSystemService(TelephonyManager.class);
        shadowOf(telephony).setNetworkCountryIso("us");
        // Running the application's onCreate again decides the country afresh, and a network
        // country now outranks the locale.
        APP.onCreate();
        assertEquals(Arrays.asList("TikTok started (country 'US')", "Meta started (country 'US')"), adLog());
        shadowOf(telephony).setSimCountryIso("si");
        // A SIM country in turn outranks the network country, so SI wins over US and the SDKs stay
        // off.
        APP.onCreate();
        assertEquals(Arrays.asList("advertising SDKs not started: country 'SI' asks for consent first or is unknown"), adLog());
    }

    @Test
    @Config(qualifiers = "en")
    public void anUnknownCountryStartsNoAdSdk() {
        // A bare language qualifier supplies no country at all, which is logged as an empty code
        // and treated as unknown.
        assertEquals(Arrays.asList("advertising SDKs not started: country '' asks for consent first or is unknown"), adLog());
    }

    @Test
    public void keepAliveRunsTheGenerationServiceWithAWakeLock() {
        Reply.launch(new Intent());
        // A count of 1 gives the generic title, while a count of 3 further down gives a title with
        // the number in it.
        assertTrue(RproGenerationHost.keepAlive(1));
        ServiceController<RproGenerationService> service = run(null, RproGenerationService.class);
        assertEquals("Making your result", shown(7201).extras.getString(Notification.EXTRA_TITLE));
        assertEquals(MainActivity.class.getName(),
            shadowOf(shown(7201).contentIntent).getSavedIntent().getComponent().getClassName());
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());

        // The second keepAlive reaches the same service instance, which retitles its notice and
        // keeps the wake lock it already holds instead of taking another, as a held count of 1
        // shows.
        assertTrue(RproGenerationHost.keepAlive(3));
        run(service, RproGenerationService.class);
        assertEquals("Making 3 things", shown(7201).extras.getString(Notification.EXTRA_TITLE));
        assertSame(lock, ShadowPowerManager.getLatestWakeLock());
        assertEquals(1, shadowOf(lock).getTimesHeld());

        // A count of 0 asks the service to stop; its lock is let go only once the service is
        // destroyed.
        assertTrue(RproGenerationHost.keepAlive(0));
        assertEquals(RproGenerationService.class.getName(), shadowOf(APP).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        assertFalse(lock.isHeld());
    }

    @Test
    public void theGenerationWakeLockLapsesAfter45Minutes() {
        Reply.launch(new Intent());
        RproGenerationHost.keepAlive(1);
        run(null, RproGenerationService.class);
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        // After 44 idle minutes the lock is still held and by 46 it has timed out, which brackets
        // a 45 minute limit.
        ShadowLooper.idleMainLooper(44, TimeUnit.MINUTES);
        assertTrue(lock.isHeld());
        ShadowLooper.idleMainLooper(2, TimeUnit.MINUTES);
        assertFalse(lock.isHeld());
    }

    @Test
    public void noticePostsOnlyWhileNoActivityIsStartedAndNotificationsAreAllowed() {
        // Resets the shared count of started activities so this test counts only the activity it
        // launches.
        RproGenerationHost.visible = 0;
        ActivityController<MainActivity> controller = Reply.launch(new Intent());
        shadowOf(APP).grantPermissions("android.permission.POST_NOTIFICATIONS");
        // While the launched activity is started, the notice is accepted but nothing is posted
        // under 7303.
        assertTrue(RproGenerationHost.notice(3, "Done", "Ready to see"));
        assertNull(shown(7303));

        // Once the activity is stopped, a notice depends on the notification permission: it is
        // refused without it and posted with it.
        controller.pause().stop();
        shadowOf(APP).denyPermissions("android.permission.POST_NOTIFICATIONS");
        assertFalse(RproGenerationHost.notice(3, "Done", "Ready to see"));
        shadowOf(APP).grantPermissions("android.permission.POST_NOTIFICATIONS");
        assertTrue(RproGenerationHost.notice(3, "Done", "Ready to see"));
        Notification notice = shown(7303);
        // The posted notice uses a channel named Ready and, like the service's notice, opens
        // MainActivity when tapped.
        assertEquals("Ready", APP.getSystemService(NotificationManager.class).getNotificationChannel(notice.getChannelId()).getName());
        assertEquals(MainActivity.class.getName(), shadowOf(notice.contentIntent).getSavedIntent().getComponent().getClassName());

        // A notice leaves the generation service's ongoing notice in place.
        RproGenerationHost.keepAlive(1);
        run(null, RproGenerationService.class);
        assertTrue(RproGenerationHost.notice(1, "Done", "Ready to see"));
        assertEquals("Making your result", shown(7201).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void agentServiceHoldsItsLocksAndItsStopActionOnlyTellsTheEngine() {
        Reply.launch(new Intent());
        // Starting the agent host starts its service, whose notice under 7101 carries Stop as its
        // first action.
        assertTrue(RproAgentHost.start());
        ServiceController<RproAgentService> service = run(null, RproAgentService.class);
        Notification.Action stop = shown(7101).actions[0];
        assertEquals("Stop", stop.title.toString());
        PowerManager.WakeLock wake = ShadowPowerManager.getLatestWakeLock();
        // The Wi-Fi lock is read by reflection from the service's field named wifi.
        WifiManager.WifiLock wifi = ReflectionHelpers.getField(service.get(), "wifi");
        assertTrue(wake.isHeld() && wifi.isHeld());

        // Draining empties the record of native calls, so the check below sees only what the Stop
        // action causes.
        FfiCalls.drain();
        shadowOf(APP).clearStartedServices();
        Intent stopIntent = shadowOf(stop.actionIntent).getSavedIntent();
        // Delivering the Stop action's own intent as a second start only records
        // nativeStopRequested; the service keeps running and its wake lock is unchanged.
        service.withIntent(stopIntent).startCommand(0, 2);
        assertEquals("rpro_ffi nativeStopRequested\n", FfiCalls.drain());
        assertSame(wake, ShadowPowerManager.getLatestWakeLock());

        // Only RproAgentHost.stop actually stops the service, and both locks are let go once it is
        // destroyed.
        assertTrue(RproAgentHost.stop());
        assertNotNull(shadowOf(APP).getNextStoppedService());
        service.destroy();
        assertFalse(wake.isHeld() || wifi.isHeld());
    }

    @Test
    public void asksForNotificationsThenOnceToRunInTheBackground() {
        // The static once-only flag is cleared so this test sees the first background ask.
        ReflectionHelpers.setStaticField(RproAgentHost.class, "askedBackground", false);
        MainActivity activity = Reply.launch(new Intent()).get();
        assertEquals(7101, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(activity).clearNextStartedActivities();

        shadowOf(APP).grantPermissions("android.permission.POST_NOTIFICATIONS");
        // Granting notifications and answering request 7101 leads on to the battery-optimization
        // exemption request for this package.
        activity.onRequestPermissionsResult(7101, new String[] {"android.permission.POST_NOTIFICATIONS"}, new int[] {0});
        Intent ask = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", ask.getAction());
        assertEquals("package:si.obvaro.app", ask.getDataString());
        // A later ask with notifications already allowed starts no further activity, so the
        // background request is made only once.
        RproGenerationHost.INSTANCE.askForNotifications(activity);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
