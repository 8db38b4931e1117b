/*
 * Robolectric tests for the diagnostics, add-on and update channels: which recorded process exit
 * counts as the last abnormal one and how acknowledging hides it, the zipped report shared through
 * a chooser and the pruning of older reports, files opened into the app queued until Dart listens,
 * add-on sharing under a cleaned name, and update calls before and after the activity is
 * destroyed.
 */
package si.obvaro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivityManager;

@RunWith(RobolectricTestRunner.class)
public class FilesTest {
    private static final String DIAGNOSTICS = "rpro.io/diagnostics";
    private static final String ADDONS = "rpro.io/addons";

    /**
     * Adds one exit record for the app's process, with no description, to the shadow activity
     * manager, which the lastAbnormalExit call later reads.
     */
    private static void exit(int reason, long timestamp) {
        ActivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class);
        shadowOf(manager).addApplicationExitInfo(ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder()
            .setProcessName("si.obvaro.app").setReason(reason).setTimestamp(timestamp).setDescription(null).build());
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object value) {
        return (Map<String, Object>) value;
    }

    @Test
    public void offersTheNewestAbnormalExitUntilItIsAcknowledged() {
        // Of the four exits, the crash at 1000 is older and the user request at 2000 and self exit
        // at 2500 do not count, so the low-memory exit at 1500 is the newest abnormal one.
        exit(ApplicationExitInfo.REASON_CRASH, 1000);
        exit(ApplicationExitInfo.REASON_LOW_MEMORY, 1500);
        exit(ApplicationExitInfo.REASON_USER_REQUESTED, 2000);
        exit(ApplicationExitInfo.REASON_EXIT_SELF, 2500);
        MainActivity activity = Reply.launch(new Intent()).get();
        Map<String, Object> last = map(Reply.call(activity, DIAGNOSTICS, "lastAbnormalExit", null).value);
        // A null description comes back as an empty string, and the timestamp as a long.
        assertEquals(Map.of("reason", "killed for memory", "description", "", "timestamp", 1500L), last);

        // Acknowledging that timestamp hides the exit; an acknowledge with no arguments then makes
        // the same exit show again.
        Reply.call(activity, DIAGNOSTICS, "acknowledge", Map.of("timestamp", 1500));
        assertNull(Reply.call(activity, DIAGNOSTICS, "lastAbnormalExit", null).value);
        Reply.call(activity, DIAGNOSTICS, "acknowledge", null);
        assertEquals(1500L, map(Reply.call(activity, DIAGNOSTICS, "lastAbnormalExit", null).value).get("timestamp"));
    }

    @Test
    public void sharesAZippedReportAndKeepsTheNewestTwo() throws Exception {
        // An ANR exit is recorded so the report has an exit line to check.
        exit(ApplicationExitInfo.REASON_ANR, 1000);
        MainActivity activity = Reply.launch(new Intent()).get();
        Files.writeString(new File(activity.getFilesDir(), "rpro_diag.log").toPath(), "engine says hi");
        Files.writeString(new File(activity.getFilesDir(), "rpro_diag.log.old").toPath(), "engine said");
        File folder = new File(activity.getCacheDir(), "diagnostics");
        folder.mkdirs();
        // The three older reports get modification times of one, two and three million
        // milliseconds, making old1 the oldest.
        for (int i = 1; i <= 3; i++) {
            File old = new File(folder, "old" + i + ".zip");
            Files.writeString(old.toPath(), "old");
            old.setLastModified(i * 1_000_000L);
        }

        Reply shared = Reply.call(activity, DIAGNOSTICS, "share", null).await();
        assertEquals("ok", shared.kind);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The chooser wraps the send intent, which carries the zip as a content Uri under the
        // app's reports authority.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("application/zip", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertTrue(uri.toString(), uri.toString().startsWith("content://si.obvaro.app.reports/diagnostics/rpro-report-"));

        Map<String, String> entries = new HashMap<>();
        try (ZipInputStream zip = new ZipInputStream(activity.getContentResolver().openInputStream(uri))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) entries.put(entry.getName(), new String(zip.readAllBytes()));
        }
        // Sorting the entry names checks that exactly these four entries exist, whatever order
        // they were written in.
        assertEquals(Arrays.asList("engine.log", "engine.old.log", "logcat.txt", "report.txt"), new ArrayList<>(new java.util.TreeSet<>(entries.keySet())));
        assertEquals("engine says hi", entries.get("engine.log"));
        // The exit appears as a worded reason followed by its status, here 0.
        assertTrue(entries.get("report.txt"), entries.get("report.txt").contains("ANR (the app did not answer)  status=0"));
        List<String> left = new ArrayList<>(Arrays.asList(folder.list()));
        left.removeIf(name -> name.startsWith("rpro-report-"));
        // After the new report is written, only the two newest old reports remain beside it and
        // old1 is gone.
        assertEquals(new java.util.TreeSet<>(Arrays.asList("old2.zip", "old3.zip")), new java.util.TreeSet<>(left));
    }

    @Test
    public void shareWithoutLogsSaysTheyAreMissing() throws Exception {
        MainActivity activity = Reply.launch(new Intent()).get();
        // With the engine log deleted and no old log written, the zip lists report.txt, then
        // engine.log holding a no-such-file note, then logcat.txt, with no entry for the old log.
        new File(activity.getFilesDir(), "rpro_diag.log").delete();
        Reply.call(activity, DIAGNOSTICS, "share", null).await();
        Uri uri = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class)
            .getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        try (ZipInputStream zip = new ZipInputStream(activity.getContentResolver().openInputStream(uri))) {
            assertEquals("report.txt", zip.getNextEntry().getName());
            assertEquals("engine.log", zip.getNextEntry().getName());
            assertEquals("(no such file: rpro_diag.log)", new String(zip.readAllBytes()));
            assertEquals("logcat.txt", zip.getNextEntry().getName());
        }
    }

    @Test
    public void takesOpenedFilesQueuesThemUntilListenThenSendsThem() throws Exception {
        File addon = File.createTempFile("pack", ".zip");
        Files.writeString(addon.toPath(), "add-on");
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(addon), "application/zip");
        ActivityController<MainActivity> controller = Reply.launch(view);
        MainActivity activity = controller.get();
        List<Object> sent = new ArrayList<>();
        // The messenger's Dart side is swapped for a recorder, so every method the host sends to
        // Dart is captured in sent.
        activity.getFlutterEngine().getDartExecutor().getBinaryMessenger().dart = (channel, method, arguments, reply) -> sent.add(method + " " + arguments);

        @SuppressWarnings("unchecked")
        List<Map<String, Object>> waiting = (List<Map<String, Object>>) Reply.call(activity, ADDONS, "listen", null).value;
        assertEquals(addon.getName(), waiting.get(0).get("name"));
        assertEquals("add-on", new String(Reply.read(waiting.get(0).get("fd"))));
        // Opening the same file again after listen sends nothing to Dart.
        controller.newIntent(view);
        assertEquals(Arrays.asList(), sent);

        // A shared stream that cannot be opened is still sent at once, as an opened call carrying
        // the name and the exception text.
        controller.newIntent(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.parse("file:///no/such.zip")));
        assertEquals(Arrays.asList("opened {name=such.zip, error=FileNotFoundException: /no/such.zip (No such file or directory)}"), sent);
    }

    @Test
    public void sharesAnAddonUnderItsCleanedName() throws Exception {
        MainActivity activity = Reply.launch(new Intent()).get();
        // prepareShare answers with the token pending; share needs both that token and a name.
        Map<String, Object> prepared = map(Reply.call(activity, ADDONS, "prepareShare", null).value);
        assertEquals("pending", prepared.get("token"));
        assertEquals("share_invalid", Reply.call(activity, ADDONS, "share", Map.of("token", "pending")).code);
        assertEquals(true, Reply.call(activity, ADDONS, "share", Map.of("token", "pending", "name", "my add-on (2).zip")).value);
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        // Spaces and parentheses in the name become underscores, so my add-on (2).zip is served as
        // my_add-on__2_.zip.
        assertEquals("content://si.obvaro.app.reports/addons/my_add-on__2_.zip",
            send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class).toString());
        // The first share uses up the token, so a second share with it is unavailable.
        assertEquals("share_unavailable", Reply.call(activity, ADDONS, "share", Map.of("token", "pending", "name", "b")).code);

        // A new prepareShare leaves only the pending file in the add-on cache, so the earlier
        // shared copy is gone.
        Reply.call(activity, ADDONS, "prepareShare", null);
        assertEquals(Arrays.asList("pending"), Arrays.asList(new File(activity.getCacheDir(), "addons").list()));
    }

    @Test
    public void updateRefusesNativeInstallsUntilItIsUnregistered() {
        ActivityController<MainActivity> controller = Reply.launch(new Intent());
        MainActivity activity = controller.get();
        // Before destruction, confirm reports no native update, cancel succeeds and check is not
        // implemented.
        assertEquals("no_native_update", Reply.call(activity, "rpro.io/update", "confirm", null).code);
        assertEquals("ok", Reply.call(activity, "rpro.io/update", "cancel", null).kind);
        assertEquals("notImplemented", Reply.call(activity, "rpro.io/update", "check", null).kind);
        // Once destroy has unregistered the update host, an install call gets no error code.
        controller.pause().stop().destroy();
        assertNull(Reply.call(activity, "rpro.io/update", "install", null).code);
    }
}
