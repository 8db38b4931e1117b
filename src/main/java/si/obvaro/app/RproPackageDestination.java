package si.obvaro.app;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;

import java.io.File;
import java.util.HashMap;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.text.StringsKt;

/**
 * The Android half of the local package save: a document picker, behind the
 * channel "rpro.io/package_destination".
 *
 * [create] asks Android for a content URI and returns the file's
 * DESCRIPTOR rather than the file: the package is written on the Dart side,
 * and the bytes land through a parcel file descriptor. [finish] takes the
 * Dart side's verdict, and deletes the document when the verdict is no.
 *
 * Debuggable builds can route create() to a plain file set through
 * [setDebugDestination]; the path serves one create, and builds that are not
 * debuggable ignore it.
 *
 * Forward [onActivityResult] from the host Activity.
 */
public final class RproPackageDestination implements MethodCallHandler {
    /**
     * onActivityResult answers only for this code and returns false for any other, so the host can
     * pass every result through here first.
     */
    public static final int REQUEST = 7302;
    private static final String CHANNEL = "rpro.io/package_destination";

    private final Activity activity;

    // A plain file path that replaces the picker for the next create().
    private String debugDestination;

    // The pending create's result and requested name. Replying twice throws,
    // so only the first caller may take it.
    private Result pending;
    private String requested = "";

    // Documents awaiting their verdict, by token.
    private final HashMap<Integer, Uri> documents = new HashMap<>();
    private int next = 1;

    public RproPackageDestination(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onMethodCall(MethodCall call, Result result) {
        switch (call.a) {
            case "create": {
                String name = (String) call.a("name");
                // A missing name is turned away before a picker opens, so pending is never set for
                // a call that has already been answered.
                if (name == null || StringsKt.isBlank(name)) {
                    result.b("name_missing", "the save screen needs the file's name", null);
                    return;
                }
                create(name, result);
                return;
            }
            case "finish": {
                Integer token = (Integer) call.a("token");
                Boolean success = (Boolean) call.a("success");
                // A missing token becomes 0, and tokens start at 1, so no document is found and
                // the call is only acknowledged. A missing success reads as false.
                finish(token != null ? token : 0, success != null ? success : false, result);
                return;
            }
            default:
                result.a();
        }
    }

    private void create(String name, Result result) {
        // Refusing here keeps the first caller's pending result from being overwritten and then
        // never answered.
        if (pending != null) {
            result.b("picker_busy", "a save screen is already open", null);
            return;
        }

        String directory = debugDestination;
        if (debuggable() && directory != null) {
            // The path is cleared before the open, so a failed open is not retried on the next
            // create. In a build that is not debuggable the path stays set and is never read.
            debugDestination = null;
            try {
                File file = new File(directory);
                // MODE_TRUNCATE empties an existing file, so no bytes from a longer earlier
                // package remain after the new one.
                ParcelFileDescriptor fd = ParcelFileDescriptor.open(
                        file,
                        ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE
                                | ParcelFileDescriptor.MODE_WRITE_ONLY);
                int token = next++;
                // The debug file is stored with no URI, so a later finish with success false has
                // nothing to delete and the file stays.
                documents.put(token, null);
                result.c(MapsKt.mapOf(new Pair[]{
                        new Pair("fd", fd.detachFd()),
                        new Pair("name", file.getName()),
                        new Pair("token", token),
                }));
            } catch (Exception error) {
                result.b("debug_destination_unwritable", error.getMessage(), null);
            }
            return;
        }

        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/octet-stream");
        // The title is only a suggestion that the person may edit, which is why the name is read
        // back from the document later.
        intent.putExtra(Intent.EXTRA_TITLE, name);
        // The name is kept as the fallback if the provider reports no display name.
        pending = result;
        requested = name;
        activity.startActivityForResult(intent, REQUEST);
    }

    private boolean debuggable() {
        return (activity.getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    private void finish(int token, boolean success, Result result) {
        // The token is removed, so a repeated finish finds nothing and deletes nothing. Unknown
        // tokens are still answered with true.
        Uri document = documents.remove(token);
        if (!success && document != null) {
            try {
                DocumentsContract.deleteDocument(activity.getContentResolver(), document);
            } catch (Throwable ignored) {
                // Some providers refuse the delete.
            }
        }
        result.c(Boolean.TRUE);
    }

    public String getDebugDestination() {
        return debugDestination;
    }

    /**
     * Forward the Activity's onActivityResult here. A no from the picker is a
     * cancelled save, answered with null: the person turning back is not an error.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST) {
            return false;
        }
        Result result = pending;
        // A result with no create waiting is still claimed, so no other handler acts on it, but no
        // caller is answered.
        if (result == null) {
            return true;
        }
        // This is cleared before any reply, so the result is answered once and a new create may
        // start.
        pending = null;
        Uri document = data != null ? data.getData() : null;
        if (resultCode != Activity.RESULT_OK || document == null) {
            result.c(null);
            return true;
        }
        ParcelFileDescriptor fd = null;
        try {
            // "wt" opens for writing and truncates, so an existing document chosen in the picker
            // loses its old content.
            fd = activity.getContentResolver().openFileDescriptor(document, "wt");
            if (fd == null) {
                // A picker can hand back documents it cannot take bytes into.
                try {
                    DocumentsContract.deleteDocument(activity.getContentResolver(), document);
                } catch (Throwable ignored) {
                }
                result.b("document_unwritable", "the chosen document could not be opened for writing", null);
                return true;
            }
            // The name is read from the document and not from the
            // suggestion: the person may have edited it in the picker.
            String name = requested;
            try (Cursor cursor = activity.getContentResolver().query(
                    document,
                    new String[]{OpenableColumns.DISPLAY_NAME},
                    null, null, null)) {
                // The provider may return no cursor or no row. In that case the requested name
                // stands.
                if (cursor != null && cursor.moveToFirst()) {
                    String displayName = cursor.getString(0);
                    if (displayName != null) {
                        name = displayName;
                    }
                }
            }
            // A token is issued only after the descriptor is open. Every failure path deletes the
            // new document instead.
            int token = next++;
            documents.put(token, document);
            result.c(MapsKt.mapOf(new Pair[]{
                    new Pair("fd", fd.detachFd()),
                    new Pair("name", name),
                    new Pair("token", token),
            }));
        } catch (Exception error) {
            try {
                if (fd != null) fd.close();
            } catch (Throwable ignored) {
            }
            try {
                DocumentsContract.deleteDocument(activity.getContentResolver(), document);
            } catch (Throwable ignored) {
            }
            result.b("document_unwritable", error.getMessage(), null);
        }
        return true;
    }

    public void register(FlutterEngine flutterEngine) {
        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), CHANNEL).setMethodCallHandler(this);
    }

    public void setDebugDestination(String debugDestination) {
        this.debugDestination = debugDestination;
    }
}
