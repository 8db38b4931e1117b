package si.obvaro.app;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.StatFs;

import androidx.core.content.FileProvider;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;
import kotlin.io.CloseableKt;
import kotlin.io.TextStreamsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

/**
 * Gathers a diagnostic report and hands it to the person, so that we have something to read
 * when something goes wrong on their phone.
 *
 * <p>It asks nothing and sends nothing by itself.  It prepares a report - the facts read
 * from the phone's own bookkeeping plus the app's own log - and opens the phone's own share
 * sheet, through which the person chooses where the report goes.
 *
 * <p>{@code ApplicationExitInfo} is a record the system keeps about our own application's
 * death: how, and, when the death was not the person's doing, why.  Every entry says
 * <i>what</i> ended the process.
 */
public final class RproDiagnostics implements MethodCallHandler {

    /**
     * Preferences key holding the timestamp of the newest exit the caller has acknowledged.
     */
    @Deprecated
    public static final String SEEN = "seen_exit_timestamp";

    /** How much of each log goes into a share. */
    private static final long LOG_BYTES = 3 * 1024 * 1024;
    /**
     * The previous log gets a smaller share: 1,048,576 bytes against 3,145,728 for the current
     * one.
     */
    private static final long OLD_LOG_BYTES = 1024 * 1024;

    private final Activity activity;
    private static final Companion Companion = new Companion(null);

    public RproDiagnostics(Activity activity) {
        this.activity = activity;
    }

    // The lazily opened preferences, shared by methods that run on different threads.
    private final Lazy prefsDelegate = LazyKt.lazy(new LazyInitializer(6, this));
    /** Remembers things only about the diagnostics themselves. */
    private SharedPreferences getPrefs() {
        return (SharedPreferences) prefsDelegate.getValue();
    }
    private static SharedPreferences openPrefs(RproDiagnostics $this) {
        return $this.activity.getSharedPreferences("rpro_diagnostics", Context.MODE_PRIVATE);
    }

    // Entry points for the callbacks created with DiagnosticsTask and LazyInitializer.
    public static void runShare(RproDiagnostics diagnostics, Result result) {
        shareAndReply(diagnostics, result);
    }

    public static SharedPreferences openPreferences(RproDiagnostics diagnostics) {
        return openPrefs(diagnostics);
    }

    public static void showChooser(RproDiagnostics diagnostics, Intent intent) {
        startChooser(diagnostics, intent);
    }

    public static void deliverReply(String error, Result result) {
        replyError(error, result);
    }

    @Override
    public void onMethodCall(MethodCall call, Result result) {
        switch (call.a) {
            case "lastAbnormalExit":
                result.c(lastAbnormalExit());
                break;
            case "acknowledge":
                // A missing timestamp stores 0, so every exit with a later timestamp counts as
                // unacknowledged again.
                getPrefs().edit().putLong(SEEN, ((Number) call.a("timestamp") != null ? (Number) call.a("timestamp") : 0).longValue()).apply();
                result.c(null);
                break;
            case "share":
                // Making and sharing a file takes time, and it must not keep the screen
                // from moving.  The result is delivered when it is done, and only when it
                // is done: a share that failed is said to have failed, instead of being
                // taken as one that worked.
                new Thread(new DiagnosticsTask(this, 24, result)).start();
                break;
            default:
                result.a();
        }
    }

    /**
     * The newest exit that has not been acknowledged yet and looks like something to tell
     * the person about - a crash, an ANR, a killing by the system - or null if there is none.
     */
    private Map<String, Object> lastAbnormalExit() {
        // Only exits strictly newer than the acknowledged one are offered, so acknowledging an
        // exit's own timestamp hides that exit.
        long seen = getPrefs().getLong(SEEN, 0);
        // findFirst takes the first match, so the list is read as newest first.
        ApplicationExitInfo info = exits(8).stream()
                .filter((exit) -> exit.getTimestamp() > seen)
                .filter((exit) -> isAbnormal(exit.getReason()))
                .findFirst().orElse(null);
        if (info == null) return null;
        Pair[] entries = new Pair[3];
        entries[0] = new Pair("reason", reasonName(info.getReason()));
        // A missing description becomes an empty string, so the map never carries null.
        Pair description = new Pair("description", info.getDescription() != null ? info.getDescription() : "");
        entries[1] = description;
        entries[2] = new Pair("timestamp", info.getTimestamp());
        return MapsKt.mapOf(entries);
    }

    /** Crashes, ANRs, failed starts and kills by the system or a signal. */
    private boolean isAbnormal(int reason) {
        // These are the codes that reasonName calls ANR, crash, native crash, too many resources,
        // failed to start, killed for memory and killed by a signal.
        return SetsKt.setOf(new Integer[]{ApplicationExitInfo.REASON_ANR, ApplicationExitInfo.REASON_CRASH,
                ApplicationExitInfo.REASON_CRASH_NATIVE, ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE,
                ApplicationExitInfo.REASON_INITIALIZATION_FAILURE, ApplicationExitInfo.REASON_LOW_MEMORY,
                ApplicationExitInfo.REASON_SIGNALED}).contains(reason);
    }

    /** The last lines of logcat: warnings from everyone, plus rpro-diag and flutter from info up. */
    private String logcat() {
        try {
            // "-d" dumps and exits instead of following the log, and "-t 3000" keeps the last 3000
            // lines. Standard error is merged into the output, so logcat's own complaints end up
            // in the report too.
            Process proc = new ProcessBuilder("logcat", "-d", "-t", "3000", "-v", "threadtime", "*:W", "rpro-diag:I", "flutter:I").redirectErrorStream(true).start();
            // The output is read in full before waitFor. A process whose pipe is full cannot
            // finish, so waiting first could hang.
            String output = TextStreamsKt.readText(new BufferedReader(new InputStreamReader(proc.getInputStream(), Charsets.UTF_8), 8192));
            proc.waitFor();
            return output;
        } catch (Exception e) {
            // A failed logcat becomes text in the report rather than failing the whole share.
            return "(logcat could not be read: " + e.getMessage() + ")";
        }
    }

    /** Most recent reports to keep on the phone. */
    private static final int KEEP = 2;

    /**
     * Builds and shares the report, then tells the caller on the UI thread whether that
     * worked or what went wrong.
     */
    private static void shareAndReply(RproDiagnostics $this, Result result) {
        String error = null;
        try {
            $this.share();
        } catch (Exception e) {
            // Some exceptions have no message, so the class name is used to keep the error reply
            // from being null.
            error = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
        }
        String fError = error;
        // The reply is handed to the UI thread, because share runs on the background thread.
        $this.activity.runOnUiThread(new DiagnosticsTask(fError, 25, result));
    }

    /** Replies with success, or with {@code diagnostics_failed} and the error. */
    private static void replyError(String error, Result result) {
        if (error == null) result.c(null);
        else result.b("diagnostics_failed", error, null);
    }

    private void share() throws PackageManager.NameNotFoundException, IOException {
        File dir = new File(activity.getCacheDir(), "diagnostics");
        dir.mkdirs();
        // listFiles gives null when the directory could not be listed, and cleanup is then
        // skipped.
        File[] existing = dir.listFiles();
        if (existing != null) {
            File[] sorted = Arrays.copyOf(existing, existing.length);
            if (sorted.length > 1) {
                // The comparator puts the newest first, so the oldest files come after the first
                // KEEP. With KEEP = 2, at most three reports exist once the new one is written.
                Arrays.sort(sorted, new NewestFirstComparator());
            }
            // Everything but the newest KEEP reports is deleted.
            Iterator stale = CollectionsKt.drop(Arrays.asList(sorted), KEEP).iterator();
            while (stale.hasNext()) {
                ((File) stale.next()).delete();
            }
        }
        // The name has one-second resolution, so two shares in the same second use the same name.
        File file = new File(dir, "rpro-report-" + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date()) + ".zip");
        ZipOutputStream zip = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(file), 8192));
        try {
            putEntry(zip, "report.txt", summary());
            // A missing log does not fail the share, because tail returns a placeholder line.
            putEntry(zip, "engine.log", tail(new File(activity.getFilesDir(), "rpro_diag.log"), LOG_BYTES));
            File old = new File(activity.getFilesDir(), "rpro_diag.log.old");
            if (old.exists()) {
                putEntry(zip, "engine.old.log", tail(old, OLD_LOG_BYTES));
            }
            putEntry(zip, "logcat.txt", logcat());
        } catch (Throwable th) {
            CloseableKt.closeFinally(zip, th);
            // The failure is rethrown so that shareAndReply reports it to the caller.
            throw th;
        }
        zip.close();
        // The authority must match a FileProvider declared with the same name for this package, or
        // no URI can be made.
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".reports", file);
        Intent intent = new Intent("android.intent.action.SEND");
        intent.setType("application/zip");
        intent.putExtra("android.intent.extra.STREAM", uri);
        intent.putExtra("android.intent.extra.SUBJECT", "Obvaro diagnostic report");
        // FLAG_GRANT_READ_URI_PERMISSION lets the chosen app read the zip through the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The chooser is started on the UI thread, because this method runs on a background
        // thread.
        activity.runOnUiThread(new DiagnosticsTask(this, 26, intent));
    }

    private static void putEntry(ZipOutputStream out, String name, String text) throws IOException {
        out.putNextEntry(new ZipEntry(name));
        out.write(text.getBytes(Charsets.UTF_8));
        out.closeEntry();
    }

    private static void startChooser(RproDiagnostics $this, Intent intent) {
        $this.activity.startActivity(Intent.createChooser(intent, null));
    }

    private String summary() throws PackageManager.NameNotFoundException, IOException {
        PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        ((ActivityManager) activity.getSystemService("activity")).getMemoryInfo(memory);
        StatFs stats = new StatFs(activity.getFilesDir().getAbsolutePath());
        DateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US);
        StringBuilder abis = new StringBuilder();
        int count = 0;
        for (String abi : Build.SUPPORTED_ABIS) {
            count++;
            if (count > 1) {
                abis.append(", ");
            }
            StringsKt.appendElement(abis, abi, null);
        }
        // ">> 20" turns bytes into whole megabytes, rounding down, so 3,221,225,472 bytes prints
        // as 3072 MB.
        StringBuilder report = new StringBuilder("Obvaro diagnostic report\n").append("created: " + fmt.format(new Date()) + '\n').append("app: " + activity.getPackageName() + " " + info.versionName + " (" + info.getLongVersionCode() + "), installed " + fmt.format(new Date(info.firstInstallTime)) + ", updated " + fmt.format(new Date(info.lastUpdateTime)) + '\n').append("device: " + Build.MANUFACTURER + " " + Build.MODEL + " (" + Build.DEVICE + "), Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + "), " + abis.toString() + '\n').append("memory: " + (memory.totalMem >> 20) + " MB total, " + (memory.availMem >> 20) + " MB available, low=" + memory.lowMemory + '\n').append("storage: " + (stats.getAvailableBytes() >> 20) + " MB free of " + (stats.getTotalBytes() >> 20) + " MB").append("\n\nHow the app's last processes ended (newest first):\n");
        List<ApplicationExitInfo> recent = exits(8);
        // exits returns an empty list below API 30, which is the case this line names.
        if (recent.isEmpty()) report.append("  (the system keeps none, or this Android is older than 11)\n");
        Iterator<ApplicationExitInfo> it = recent.iterator();
        while (it.hasNext()) {
            ApplicationExitInfo e = it.next();
            String when = fmt.format(new Date(e.getTimestamp()));
            String reason = reasonName(e.getReason());
            String description = e.getDescription() != null ? e.getDescription() : "";
            report.append("  " + when + "  " + reason + "  status=" + e.getStatus() + "  importance=" + e.getImportance() + "  pss=" + e.getPss() + " KB  rss=" + e.getRss() + " KB  " + description + '\n');
        }
        return report.toString();
    }

    private String tail(File file, long bytes) throws IOException {
        if (!file.exists()) return "(no such file: " + file.getName() + ")";
        RandomAccessFile accessFile = new RandomAccessFile(file, "r");
        String text;
        try {
            // Only the last `bytes` bytes are read. A 5 MiB file with a 3 MiB limit gives start =
            // 2,097,152 and a 3,145,728-byte buffer.
            long start = Math.max(0, accessFile.length() - bytes);
            accessFile.seek(start);
            // The length is at most `bytes`, so the cast to int fits.
            byte[] buffer = new byte[(int) (accessFile.length() - start)];
            accessFile.readFully(buffer);
            text = (start > 0 ? "(the first " + start + " bytes are left out)\n" : "") + new String(buffer, Charsets.UTF_8);
        } catch (Throwable th) {
            CloseableKt.closeFinally(accessFile, th);
            throw th;
        }
        accessFile.close();
        return text;
    }

    private List<ApplicationExitInfo> exits(int max) {
        // ApplicationExitInfo exists only from API 30.
        if (Build.VERSION.SDK_INT < 30) return CollectionsKt.emptyList();
        return Api30Calls.exitReasons((ActivityManager) activity.getSystemService("activity"), activity.getPackageName(), max);
    }

    private String reasonName(int reason) {
        switch (reason) {
            case 0:
                return "unknown";
            case 1:
                return "the app exited";
            case 2:
                return "killed by a signal";
            case 3:
                return "killed for memory";
            case 4:
                return "crash (an exception)";
            case 5:
                return "native crash";
            case 6:
                return "ANR (the app did not answer)";
            case 7:
                return "failed to start";
            case 8:
                return "a permission changed";
            case 9:
                return "too many resources used";
            case 10:
                return "closed by the person";
            case 11:
                return "stopped by the person";
            case 12:
                return "a dependency died";
            case 13:
                return "other";
            case 14:
                return "frozen by the system";
            default:
                // Codes not listed here are shown by number instead of failing.
                return "reason " + reason;
        }
    }

    public final void register(FlutterEngine flutterEngine) {
        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "rpro.io/diagnostics").setMethodCallHandler(this);
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {
        }
    }
}
