/*
 * Exposes the device media store to native code through static methods that native code can call
 * once install has stored the activity and passed this class to nativeRegister. Each call reads
 * the stored activity once and falls back to a fixed empty answer when it is null: NONE, 0, "[]",
 * -1, null or false. access turns the granted read permissions into one of three level codes.
 * table picks the image or video collection, which count, list, open and thumbnail all query.
 * request and askForAccess ask for the permissions that permissions lists for the running API
 * level, and onPermissionResult reports the new level to nativeAccessChanged.
 */
package si.obvaro.app;

import android.Manifest;
import android.app.Activity;
import android.content.ContentUris;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Log;
import android.util.Size;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import kotlin.collections.ArraysKt;
import kotlin.io.CloseableKt;

// Media-store access for the native side: the granted access level, paged
// listings, read-only file descriptors and thumbnails.
public final class RproGalleryHost {

    /**
     * Shared instance through which the static entry points reach the private helpers granted,
     * table and permissions.
     */
    public static final RproGalleryHost INSTANCE = new RproGalleryHost();

    /**
     * Written by install and read by every static call; volatile so a call on a native thread sees
     * the latest activity, and each method copies it to a local so one call works with a single
     * activity throughout.
     */
    private static volatile Activity activity;

    /**
     * Level codes returned by access and passed to nativeAccessChanged: 1 for full access, 2 for a
     * user-selected subset, 3 for none.
     */
    private static final int ALL = 1;
    private static final int CHOSEN = 2;
    private static final int NONE = 3;

    /**
     * Request code for the permission dialog; onPermissionResult ignores any other code.
     */
    private static final int REQUEST = 7102;

    private RproGalleryHost() {
    }

    public static int access() {
        Activity a = activity;
        if (a == null) return NONE;
        // From API 34 on, full access needs both image and video read permissions; failing that,
        // the user-selected permission alone yields CHOSEN.
        if (Build.VERSION.SDK_INT >= 34) {
            if (INSTANCE.granted(a, Manifest.permission.READ_MEDIA_IMAGES)
                    && INSTANCE.granted(a, Manifest.permission.READ_MEDIA_VIDEO)) {
                return ALL;
            }
            if (INSTANCE.granted(a, Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED)) {
                return CHOSEN;
            }
            return NONE;
        }
        // On API 33 the two media permissions are needed together; with only one of them the
        // result is NONE.
        if (Build.VERSION.SDK_INT >= 33) {
            return INSTANCE.granted(a, Manifest.permission.READ_MEDIA_IMAGES)
                && INSTANCE.granted(a, Manifest.permission.READ_MEDIA_VIDEO) ? ALL : NONE;
        }
        return INSTANCE.granted(a, Manifest.permission.READ_EXTERNAL_STORAGE) ? ALL : NONE;
    }

    private boolean granted(Activity a, String permission) {
        return a.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    // Kind 2 is images; anything else is video.
    private Uri table(int kind) {
        return kind == 2
            ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            : MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
    }

    /**
     * Mirrors the checks in access level by level, so a request asks for exactly the permissions
     * that access later tests.
     */
    private String[] permissions() {
        if (Build.VERSION.SDK_INT >= 34) {
            return new String[] {
                Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO,
                Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED,
            };
        }
        if (Build.VERSION.SDK_INT >= 33) {
            return new String[] {
                Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO,
            };
        }
        return new String[] { Manifest.permission.READ_EXTERNAL_STORAGE };
    }

    public static void askForAccess(Activity a) {
        requestPermissions(a);
    }

    private static void requestPermissions(Activity a) {
        // The outcome arrives later through the activity; onPermissionResult reports it when it is
        // given REQUEST.
        a.requestPermissions(INSTANCE.permissions(), REQUEST);
    }

    public static long count(int kind) throws IOException {
        Activity a = activity;
        if (a == null) return 0;
        // Only _ID is projected because only the row count is used.
        Cursor cursor = a.getContentResolver().query(
            INSTANCE.table(kind), new String[] { MediaStore.MediaColumns._ID }, null, null, null
        );
        if (cursor == null) return 0;
        int count;
        // On a throw the cursor is closed through closeFinally and the error is rethrown; on
        // success it is closed below.
        try {
            count = cursor.getCount();
        } catch (Throwable t) {
            try {
                throw t;
            } finally {
                CloseableKt.closeFinally(cursor, t);
            }
        }
        cursor.close();
        return count;
    }

    // A JSON array of rows, newest first.
    public static String list(int kind, long offset, int page) throws IOException, JSONException {
        Activity a = activity;
        if (a == null) return "[]";
        ArrayList<String> columns = new ArrayList<>(
            ArraysKt.asList(new String[] {MediaStore.MediaColumns._ID, OpenableColumns.DISPLAY_NAME,
                MediaStore.MediaColumns.DATE_ADDED, "width", "height", OpenableColumns.SIZE
            })
        );
        // Only video rows ask for duration; for images the index stays -1 and duration_ms is
        // written as 0.
        if (kind != 2) columns.add("duration");
        Bundle args = new Bundle();
        // _id breaks ties between rows added in the same second, so the order stays stable from
        // page to page; for example offset 0 with page 50, then offset 50, do not repeat or skip
        // rows.
        args.putString(
            android.content.ContentResolver.QUERY_ARG_SQL_SORT_ORDER, "date_added DESC, _id DESC"
        );
        args.putInt(android.content.ContentResolver.QUERY_ARG_LIMIT, page);
        // QUERY_ARG_OFFSET takes an int, so the long offset is narrowed here.
        args.putInt(android.content.ContentResolver.QUERY_ARG_OFFSET, (int) offset);
        JSONArray out = new JSONArray();
        Cursor cursor = a.getContentResolver().query(
            INSTANCE.table(kind), columns.toArray(new String[0]), args, null
        );
        if (cursor != null) {
            try {
                // A missing column makes getColumnIndexOrThrow throw; the catch below closes the
                // cursor and rethrows.
                int id = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID);
                int name = cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME);
                int added = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_ADDED);
                int w = cursor.getColumnIndexOrThrow("width");
                int h = cursor.getColumnIndexOrThrow("height");
                int size = cursor.getColumnIndexOrThrow(OpenableColumns.SIZE);
                int duration = kind == 2 ? -1 : cursor.getColumnIndexOrThrow("duration");
                while (cursor.moveToNext()) {
                    // A null display name is sent as an empty string, so every row carries a
                    // string "name".
                    String shown = cursor.getString(name);
                    out.put(new JSONObject()
                        .put("id", cursor.getLong(id))
                        .put("name", shown == null ? "" : shown)
                        .put("added", cursor.getLong(added))
                        .put("width", cursor.getInt(w))
                        .put("height", cursor.getInt(h))
                        .put("size", cursor.getLong(size))
                        .put("duration_ms", duration < 0 ? 0 : cursor.getLong(duration)));
                }
            } catch (Throwable t) {
                try {
                    throw t;
                } finally {
                    CloseableKt.closeFinally(cursor, t);
                }
            }
            cursor.close();
        }
        return out.toString();
    }

    /**
     * Returns a raw file descriptor number for the item, or -1 when there is no activity, no
     * descriptor, or any exception such as a denied permission or an unknown id. detachFd hands
     * ownership of the descriptor to the caller, who has to close it.
     */
    public static int open(int kind, long id) {
        Activity a = activity;
        if (a == null) return -1;
        try {
            ParcelFileDescriptor descriptor = a.getContentResolver().openFileDescriptor(
                ContentUris.withAppendedId(INSTANCE.table(kind), id), "r"
            );
            return descriptor == null ? -1 : descriptor.detachFd();
        } catch (Exception e) {
            Log.w("rpro-diag", "GALLERY open refused: " + e.getClass().getSimpleName());
            return -1;
        }
    }

    public static boolean request() {
        Activity a = activity;
        if (a == null) return false;
        try {
            // runOnUiThread lets a call from any thread show the dialog on the UI thread; true
            // means only that the request was posted, not that anything was granted.
            a.runOnUiThread(() -> requestPermissions(a));
            return true;
        } catch (Exception e) {
            Log.w("rpro-diag", "GALLERY request refused: " + e.getClass().getSimpleName());
            return false;
        }
    }

    // Little-endian width and height, followed by the ARGB_8888 pixels.
    public static byte[] thumbnail(int kind, long id, int edge) {
        Activity a = activity;
        if (a == null) return null;
        try {
            Bitmap bitmap = a.getContentResolver().loadThumbnail(
                ContentUris.withAppendedId(INSTANCE.table(kind), id), new Size(edge, edge), null
            );
            // Other configurations are copied to ARGB_8888 so the pixel data is always four bytes
            // per pixel, matching the size allocated below.
            Bitmap argb = bitmap.getConfig() == Bitmap.Config.ARGB_8888
                ? bitmap : bitmap.copy(Bitmap.Config.ARGB_8888, false);
            ByteBuffer out = ByteBuffer.allocate(4 + 4 + argb.getByteCount()).order(ByteOrder.LITTLE_ENDIAN);
            out.putInt(argb.getWidth()).putInt(argb.getHeight());
            // Pixels are written from position 8, after the two header ints.
            argb.copyPixelsToBuffer(out);
            // The copy exists only when a conversion happened, so it is recycled separately from
            // the source bitmap.
            if (argb != bitmap) argb.recycle();
            bitmap.recycle();
            return out.array();
        } catch (Exception e) {
            Log.w("rpro-diag", "GALLERY thumbnail refused: " + e.getClass().getSimpleName());
            return null;
        }
    }

    /**
     * The activity has to be stored before nativeRegister, so that calls arriving right after
     * registration find it.
     */
    public void install(Activity target) {
        activity = target;
        Native.nativeRegister(RproGalleryHost.class);
    }

    /**
     * Returning false lets the caller pass other request codes on; for REQUEST the current level
     * is read fresh from access.
     */
    public boolean onPermissionResult(int requestCode) {
        if (requestCode != REQUEST) return false;
        Native.nativeAccessChanged(access());
        return true;
    }

    /**
     * The static block loads rpro_ffi the first time Native is used, before either native method
     * can be called.
     */
    public static final class Native {

        static {
            System.loadLibrary("rpro_ffi");
        }

        public static final Native INSTANCE = new Native();

        private Native() {
        }

        public static native void nativeAccessChanged(int level);

        public static native void nativeRegister(Class<?> host);
    }
}
