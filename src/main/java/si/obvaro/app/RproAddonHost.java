/*
 * Moves add-on files between Android and the channel named "rpro.io/addons". Incoming SEND or VIEW
 * intents become payloads holding a detached file descriptor and a display name. Outgoing files
 * are written into a cache folder and passed to a share chooser. Payloads from take wait in a
 * queue until the first "listen" call and are sent as "opened" after that. Sharing takes two calls
 * in order: prepareShare creates the file and returns its token, then share renames it and starts
 * the chooser.
 */
package si.obvaro.app;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import androidx.core.content.FileProvider;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.internal.DefaultConstructorMarker;

public final class RproAddonHost implements MethodCallHandler {
    @Deprecated
    public static final String TAG = "RproAddonHost";

    private static final Companion Companion = new Companion(null);

    private final Activity activity;

    /**
     * Holds payloads built by take before the first listen call; listen hands them over and then
     * empties the list.
     */
    private final List<Map<String, Object>> waiting;

    private boolean listening;

    private MethodChannel channel;

    public RproAddonHost(Activity activity) {

        this.activity = activity;
        this.waiting = new ArrayList();
    }

    private final File folder() {
        File f = new File(activity.getCacheDir(), "addons");
        f.mkdirs();
        return f;
    }

    private final void prepareShare(Result result) {
        try {
            // Everything already in the folder is deleted first, so a second prepareShare removes
            // the file of the first one, whether or not it was ever shared.
            File[] stales = folder().listFiles();
            if (stales != null) {
                for (File stale : stales) {
                    stale.delete();
                }
            }
            File f = new File(folder(), "pending");
            // The descriptor is detached rather than closed, so the raw number handed back now
            // owns the open file, and whoever receives it must close it.
            ParcelFileDescriptor pfd = ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE);
            result.c(MapsKt.mapOf(new Pair[]{new Pair("fd", pfd.detachFd()), new Pair("token", f.getName())}));
        } catch (Exception e) {
            result.b("share_unavailable", e.getMessage(), null);
        }
    }

    private final void share(String token, String name, Result result) {
        if (token == null || name == null) {
            result.b("share_invalid", "a token and a name are needed", null);
            return;
        }
        File tokenFile = new File(folder(), token);
        // Characters other than letters, digits, dot, underscore and hyphen become underscores,
        // e.g. "my add-on (2).zip" becomes "my_add-on__2_.zip".
        File named = new File(folder(), Pattern.compile("[^A-Za-z0-9._-]").matcher(name).replaceAll("_"));
        // The token file must exist and either already carry the cleaned name (a name of
        // "pending") or be renamed to it; a false from renameTo ends the call with
        // share_unavailable.
        if (!tokenFile.isFile() || !(tokenFile.equals(named) || tokenFile.renameTo(named))) {
            result.b("share_unavailable", "the add-on's file could not be named", null);
            return;
        }
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".reports", named);
        Intent send = new Intent("android.intent.action.SEND");
        send.setType("application/octet-stream");
        send.putExtra("android.intent.extra.STREAM", uri);
        send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(send, null));
        // Reached as soon as the chooser is started, not after the user picks a target.
        result.c(true);
    }

    @Override
    public void onMethodCall(MethodCall call, Result result) {
        // Names are matched by hash code and then by equals; an unknown name, or a matching hash
        // whose equals fails, ends in result.a().
        switch (call.a.hashCode()) {
            case -2039587048:
                if (call.a.equals("prepareShare")) {
                    prepareShare(result);
                    return;
                }
                break;
            case -1102508601:
                if (call.a.equals("listen")) {
                    listening = true;
                    // The queued payloads are handed over before the list is cleared, and because
                    // listening is now true, later payloads skip the queue.
                    result.c(CollectionsKt.toList(waiting));
                    waiting.clear();
                    return;
                }
                break;
            case 109400031:
                if (call.a.equals("share")) {
                    share((String) call.a("token"), (String) call.a("name"), result);
                    return;
                }
                break;
        }
        result.a();
    }

    /**
     * Until this runs, channel is null, and a take made while listening neither sends nor queues
     * its payload.
     */
    public final void register(FlutterEngine flutterEngine) {
        MethodChannel channel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "rpro.io/addons");
        channel.setMethodCallHandler(this);
        this.channel = channel;
    }

    public final void take(Intent intent) {
        Object data;
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        switch (action == null ? "" : action) {
            case "android.intent.action.SEND":
                data = Build.VERSION.SDK_INT >= 33 ? Api33Calls.streamUri(intent) : (Uri) intent.getParcelableExtra("android.intent.extra.STREAM");
                break;
            case "android.intent.action.VIEW":
                data = intent.getData();
                break;
            default:
                data = null;
                break;
        }
        Uri source = (Uri) data;
        if (source == null) {
            return;
        }
        // Clearing action, data and stream means a second take on the same Intent finds no action
        // and returns early, so each file is delivered once.
        intent.setAction(null);
        intent.setData(null);
        intent.removeExtra("android.intent.extra.STREAM");
        // The name falls back from the display name column to the Uri's last path segment, and
        // then to "add-on".
        String name = source.getLastPathSegment();
        if (name == null) {
            name = "add-on";
        }
        try {
            Cursor cursor = activity.getContentResolver().query(source, new String[]{"_display_name"}, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        String it = cursor.getString(0);
                        name = it == null ? name : it;
                    }
                } catch (Throwable th) {
                    // A read failure is passed to CloseableKt.closeFinally with the cursor and
                    // rethrown; the outer catch only logs it and keeps the fallback name.
                    CloseableKt.closeFinally(cursor, th);
                    throw th;
                }
                cursor.close();
            }
        } catch (Exception e) {
            Log.w(TAG, "an opened file's name could not be read (" + source.getAuthority() + "): "
                    + e.getClass().getSimpleName() + ": " + e.getMessage());
        }
        Map payload;
        try {
            ParcelFileDescriptor pfd = activity.getContentResolver().openFileDescriptor(source, "r");
            if (pfd == null) {
                throw new FileNotFoundException("the sending app gave no file");
            }
            String type = intent.getType();
            Log.i(TAG, "an opened file was opened (" + source.getAuthority() + ", " + (type == null ? "no type" : type) + ")");
            payload = MapsKt.mapOf(new Pair[]{new Pair("fd", pfd.detachFd()), new Pair("name", name)});
        } catch (Exception e2) {
            Log.w(TAG, "an opened file could not be opened (" + source.getAuthority() + "): "
                    + e2.getClass().getSimpleName() + ": " + e2.getMessage());
            // Error payloads carry no fd. The text is the exception's simple class name and
            // message, e.g. "FileNotFoundException: the sending app gave no file", with "no reason
            // given" for a null message.
            payload = MapsKt.mapOf(new Pair[]{new Pair("name", name), new Pair("error", e2.getClass().getSimpleName() + ": " + (e2.getMessage() == null ? "no reason given" : e2.getMessage()))});
        }
        if (listening) {
            MethodChannel channel = this.channel;
            if (channel != null) {
                channel.invokeMethod("opened", payload, null);
            }
        } else {
            waiting.add(payload);
        }
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {
        }

    }
}
