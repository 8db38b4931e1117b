/*
 * Creates pending MediaStore entries for exports requested on the "rpro.io/export_destination"
 * channel and hands the caller a raw writable file descriptor plus a token. create inserts the
 * entry with is_pending set, opens it for writing and records the token's URI. finish later either
 * publishes the entry by clearing is_pending or deletes it. Tokens come from a counter starting at
 * 1, and each works only once, because finish removes the mapping before acting on it.
 */
package si.obvaro.app;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;

import java.io.IOException;
import java.util.HashMap;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;

/**
 * Grants a file-descriptor write handle for a new MediaStore entry, without ever
 * exposing a public filesystem path.
 */
public final class RproExportDestination implements MethodCallHandler {
    private final Activity activity;
    /**
     * Exports opened by create and not yet finished, keyed by token.
     */
    private final HashMap<Integer, Uri> entries;
    private int next;

    public RproExportDestination(Activity activity) {
        this.activity = activity;
        this.entries = new HashMap<>();
        this.next = 1;
    }

    public final void register(FlutterEngine flutterEngine) {
        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "rpro.io/export_destination").setMethodCallHandler(this);
    }

    @Override
    public void onMethodCall(MethodCall call, Result result) throws IOException {
        // Missing arguments fall back to a video export named Export.mp4 with MIME type video/mp4,
        // placed directly in the kind's root folder.
        if (call.a.equals("create")) {
            String name = (String) call.a("name");
            if (name == null) name = "Export.mp4";
            String mime = (String) call.a("mime");
            if (mime == null) mime = "video/mp4";
            String kind = (String) call.a("kind");
            if (kind == null) kind = "video";
            String folder = (String) call.a("folder");
            if (folder == null) folder = "";
            create(name, mime, kind, folder, result);
            return;
        }
        if (call.a.equals("finish")) {
            Integer tokenValue = (Integer) call.a("token");
            // A missing token becomes 0, which create never issues, so finish passes false to the
            // result. A missing success flag means the entry is deleted.
            int token = tokenValue == null ? 0 : tokenValue;
            Boolean successValue = (Boolean) call.a("success");
            boolean success = successValue == null ? false : successValue;
            finish(token, success, result);
            return;
        }
        result.a();
    }

    private void create(String name, String mime, String kind, String originFolder, Result result) throws IOException {
        ContentResolver resolver = activity.getContentResolver();
        // Any kind other than image or audio, including an unknown one, goes to Movies/Obvaro and
        // the video collection.
        String root = Intrinsics.areEqual(kind, "image") ? "Pictures/Obvaro" : Intrinsics.areEqual(kind, "audio") ? "Music/Obvaro" : "Movies/Obvaro";
        StringBuilder safeFolder = new StringBuilder();
        // Only letters, digits, '-' and '_' are kept, then cut to 60 characters. Folder "Summer
        // Trip #3" with kind video gives Movies/Obvaro/SummerTrip3, and a folder with none of
        // these characters uses the root alone.
        for (int i = 0; i < originFolder.length(); i++) {
            char value = originFolder.charAt(i);
            if (Character.isLetterOrDigit(value) || value == '-' || value == '_') {
                safeFolder.append(value);
            }
        }
        String clean = safeFolder.toString();
        String folder = clean.substring(0, 60 <= clean.length() ? 60 : clean.length());
        String relativePath = folder.length() == 0 ? root : root + "/" + folder;
        Uri collection = Intrinsics.areEqual(kind, "image") ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI : Intrinsics.areEqual(kind, "audio") ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI : MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        ContentValues values = new ContentValues();
        values.put("_display_name", name);
        values.put("mime_type", mime);
        values.put("relative_path", relativePath);
        // The entry stays pending until finish sets is_pending back to 0.
        values.put("is_pending", 1);
        Uri uri = resolver.insert(collection, values);
        if (uri == null) {
            result.b("gallery_unavailable", "the gallery refused a new " + kind + " entry", null);
            return;
        }
        ParcelFileDescriptor descriptor = null;
        try {
            descriptor = resolver.openFileDescriptor(uri, "w");
            if (descriptor == null) {
                // After a successful insert, every failure path deletes the new entry so no
                // pending row is left behind.
                resolver.delete(uri, null, null);
                result.b("gallery_unwritable", "the gallery entry could not be opened for writing", null);
                return;
            }
            String displayName = name;
            // Reports the display name as stored, falling back to the requested name when the
            // query returns no row or a null name.
            try (Cursor cursor = resolver.query(uri, new String[]{"_display_name"}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    String queried = cursor.getString(0);
                    if (queried != null) displayName = queried;
                }
            }
            int token = next;
            next += 1;
            entries.put(token, uri);
            // detachFd hands ownership of the descriptor to the receiver, so the
            // ParcelFileDescriptor no longer closes it.
            result.c(MapsKt.mapOf(new Pair("fd", descriptor.detachFd()), new Pair("name", displayName), new Pair("token", token)));
        } catch (Exception error) {
            try {
                if (descriptor != null) descriptor.close();
            } catch (Throwable ignored) {
            }
            resolver.delete(uri, null, null);
            result.b("gallery_unwritable", error.getMessage(), null);
        }
    }

    private void finish(int token, boolean success, Result result) {
        // Removing before acting means a repeated finish for the same token passes false and
        // leaves the store unchanged.
        Uri uri = entries.remove(token);
        if (uri == null) {
            result.c(false);
            return;
        }
        ContentResolver resolver = activity.getContentResolver();
        try {
            if (success) {
                ContentValues values = new ContentValues();
                values.put("is_pending", 0);
                resolver.update(uri, values, null, null);
            } else {
                resolver.delete(uri, null, null);
            }
            result.c(true);
        } catch (Exception error) {
            result.b("gallery_finish_failed", error.getMessage(), null);
        }
    }
}
