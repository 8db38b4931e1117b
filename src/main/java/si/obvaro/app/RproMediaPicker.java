/*
 * Serves the "pickMedia" method on the "rpro.io/media_picker" channel. onMethodCall reads the
 * types, max and photos arguments with defaults. pick either builds a system photo picker or
 * document chooser intent and keeps the Result in pending, or, in debuggable builds, answers at
 * once from debugMedia. The activity has to forward its results to onActivityResult, which clears
 * pending and answers with a list of maps holding "fd" and "name" for each file it could open.
 * Only one pick can be in flight at a time.
 */
package si.obvaro.app;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import kotlin.Pair;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

// Media picker channel: answers with open file descriptors and display
// names of the picked files instead of copying their bytes.
public final class RproMediaPicker implements MethodCallHandler {

    /**
     * Request code for the launched picker; onActivityResult ignores any other code.
     */
    @Deprecated public static final int REQUEST = 7301;

    private static final Companion Companion = new Companion(null);

    private final Activity activity;

    private String debugMedia;

    /**
     * Non-null from launching a picker until its result is handled; this is what blocks a second
     * pick.
     */
    private Result pending;

    public RproMediaPicker(Activity activity) {
        this.activity = activity;
    }

    private boolean debuggable() {
        return (activity.getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    // In debuggable builds a preset file path answers the next pick once,
    // without showing a picker.
    private void pick(List<String> types, int limit, boolean imagesOnly, Result result) {
        if (pending != null) {
            // A second pick while one is open is answered with "picker_busy" through b, and the
            // open one is left untouched.
            result.b("picker_busy", "a media picker is already open", null);
            return;
        }
        String inject = debugMedia;
        if (debuggable() && inject != null) {
            // Cleared before use, so the preset answers only one pick, even if opening the file
            // fails.
            debugMedia = null;
            try {
                File file = new File(inject);
                result.c(CollectionsKt.listOf(MapsKt.mapOf(
                    new Pair("fd", Integer.valueOf(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY).detachFd())),
                    new Pair("name", file.getName())
                )));
            } catch (Exception e) {
                result.b("debug_media_unreadable", e.getMessage(), null);
            }
            return;
        }

        Intent intent;
        // Top-level MIME kinds ("image" of "image/*"), without duplicates.
        ArrayList<String> prefixes = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(types, 10));
        for (String type : types) {
            prefixes.add(StringsKt.substringBefore(type, '/', type));
        }
        // LinkedHashSet drops duplicates and keeps first-seen order, so ["image/png",
        // "image/jpeg"] becomes ["image"].
        List<String> kinds = CollectionsKt.toList(new LinkedHashSet<>(prefixes));
        boolean gallery = imagesOnly
            && Build.VERSION.SDK_INT >= 33
            && kinds.size() == 1
            && (Intrinsics.areEqual(kinds.get(0), "image") || Intrinsics.areEqual(kinds.get(0), "video"));
        if (gallery) {
            // A single image or video kind goes to the system photo picker.
            intent = new Intent(MediaStore.ACTION_PICK_IMAGES);
            intent.setType(kinds.get(0) + "/*");
            // Without the max extra the photo picker allows a single item; larger limits are
            // clamped to the platform cap, so a limit of 500 with a cap of 100 becomes 100.
            if (limit > 1) {
                int cap = MediaStore.getPickImagesMaxLimit();
                intent.putExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, limit > cap ? cap : limit);
            }
        } else {
            intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
            intent.putExtra(Intent.EXTRA_MIME_TYPES, types.toArray(new String[0]));
            // Every limit other than 1, including the default 0, allows multiple selection, and on
            // this path the limit itself is not passed on.
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, limit != 1);
        }
        // pending is stored before launching, so onActivityResult always finds it.
        pending = result;
        activity.startActivityForResult(intent, REQUEST);
    }

    public final String getDebugMedia() {
        return this.debugMedia;
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST) return false;
        Result out = pending;
        // The code is still ours, so true is returned even with nothing pending.
        if (out == null) return true;
        // Cleared before answering, so a new pick can start as soon as this one is answered.
        pending = null;
        if (resultCode != Activity.RESULT_OK || data == null) {
            // A cancelled or empty result is answered with an empty list, passed to c like any
            // selection.
            out.c(CollectionsKt.emptyList());
            return true;
        }
        ArrayList<Uri> uris = new ArrayList<>();
        ClipData clip = data.getClipData();
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) {
                uris.add(clip.getItemAt(i).getUri());
            }
        }
        Uri single = data.getData();
        // getData is used only when ClipData gave nothing, so a single pick reported both ways is
        // not listed twice.
        if (single != null && uris.isEmpty()) uris.add(single);
        List<Map<String, Object>> result = new ArrayList<>();
        for (Uri uri : uris) {
            try {
                android.os.ParcelFileDescriptor handle = activity.getContentResolver().openFileDescriptor(uri, "r");
                if (handle == null) continue;
                // Used when the provider gives no display name.
                String name = "media";
                Cursor cursor = activity.getContentResolver().query(
                    uri, new String[] { android.provider.OpenableColumns.DISPLAY_NAME }, null, null, null
                );
                if (cursor != null) {
                    try {
                        if (cursor.moveToFirst()) {
                            String shown = cursor.getString(0);
                            if (shown != null) name = shown;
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
                // detachFd moves ownership of the descriptor to the receiver, and the
                // ParcelFileDescriptor will no longer close it.
                result.add(MapsKt.mapOf(
                    new Pair("fd", Integer.valueOf(handle.detachFd())),
                    new Pair("name", name)
                ));
            } catch (Exception e) {
                // A file that cannot be opened is skipped; the rest of the
                // selection is still returned.
            }
        }
        out.c(result);
        return true;
    }

    @Override
    public void onMethodCall(MethodCall call, Result result) {
        if (call.a.equals("pickMedia")) {
            List<String> types = (List<String>) call.a("types");
            // Without types, both video and image files are offered.
            if (types == null) types = ArraysKt.asList(new String[] { "video/*", "image/*" });
            Integer limitArg = (Integer) call.a("max");
            // A missing max becomes 0, which the document chooser treats as multiple selection
            // allowed.
            int limit = limitArg == null ? 0 : limitArg.intValue();
            Boolean images = (Boolean) call.a("photos");
            // A missing photos argument means false, so the document chooser is used.
            boolean imagesOnly = images != null ? images.booleanValue() : false;
            pick(types, limit, imagesOnly, result);
        } else {
            result.a();
        }
    }

    public final void register(FlutterEngine flutterEngine) {
        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "rpro.io/media_picker").setMethodCallHandler(this);
    }

    public final void setDebugMedia(String debugMedia) {
        this.debugMedia = debugMedia;
    }

    public static final class Companion {

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {
        }
    }
}
