/*
 * Drives the app's export, package and media picker channels and the gallery host under
 * Robolectric, much as the Dart side and the native side would. Each test launches a fresh
 * MainActivity, calls a channel through Reply, and then plays the system's part with picker
 * results, granted permissions and MediaStore rows. Descriptors handed back are written and read
 * through /proc/self/fd. The outcome is checked in the MediaStore, in the chosen files or in the
 * FFI calls that FfiCalls logs. The tests assume that tokens and row ids start at 1 in each fresh
 * activity.
 */
package si.obvaro.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import si.obvaro.dev.FfiCalls;

@RunWith(RobolectricTestRunner.class)
public class MediaTest {
    private static final String EXPORT = "rpro.io/export_destination";
    private static final String PACKAGE = "rpro.io/package_destination";
    private static final String PICKER = "rpro.io/media_picker";

    /**
     * Goes through Reply.launch, so every test starts after FileProvider's root cache has been
     * cleared and with CloseGuard's leak warnings off.
     */
    private static MainActivity launch() {
        return Reply.launch(new Intent()).get();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Reply reply) {
        return (Map<String, Object>) reply.value;
    }

    /**
     * Opens the /proc/self/fd path of the number the channel handed out. On Linux this gives a
     * second descriptor for the same file, so closing this stream leaves the handed-out one open.
     */
    private static void write(Object fd, byte[] bytes) throws Exception {
        try (FileOutputStream out = new FileOutputStream("/proc/self/fd/" + fd)) {
            out.write(bytes);
        }
    }

    private static Map<String, Object> export(MainActivity activity, String name, String mime, String kind, String folder) {
        return map(Reply.call(activity, EXPORT, "create", Map.of("name", name, "mime", mime, "kind", kind, "folder", folder)));
    }

    /**
     * Sorting by _id DESC puts the last inserted row first, so this reads the newest entry, or
     * null when the collection is empty. Values come back as strings, so is_pending reads "1" or
     * "0".
     */
    private static String stored(MainActivity activity, Uri collection, String column) {
        try (Cursor cursor = activity.getContentResolver().query(collection, new String[] {column}, null, null, "_id DESC")) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    /**
     * A 40x30 opaque red bitmap. PNG is lossless, so the quality of 100 has no effect and the
     * bytes can be compared exactly with what is read back.
     */
    private static byte[] png() {
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xffff0000);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    @Test
    public void exportsIntoAPendingGalleryEntryAndPublishesIt() throws Exception {
        MainActivity activity = launch();
        // The folder "a/b..c" is expected back as "abc" below Pictures/Obvaro, with the slash and
        // the dots dropped.
        Map<String, Object> created = export(activity, "red.png", "image/png", "image", "a/b..c");
        assertEquals("red.png", created.get("name"));
        assertEquals(1, created.get("token"));
        byte[] bytes = png();
        write(created.get("fd"), bytes);
        Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        assertEquals("Pictures/Obvaro/abc", stored(activity, images, "relative_path"));
        assertEquals("1", stored(activity, images, "is_pending"));

        assertEquals(true, Reply.call(activity, EXPORT, "finish", Map.of("token", 1, "success", true)).value);
        assertEquals("0", stored(activity, images, "is_pending"));
        // A token is answered only once: a second finish with token 1 gets false.
        assertEquals(false, Reply.call(activity, EXPORT, "finish", Map.of("token", 1, "success", true)).value);
        // Row id 1 is the one inserted above, since the collection started empty. Its bytes must
        // equal the PNG written through the descriptor.
        try (InputStream in = activity.getContentResolver().openInputStream(Uri.withAppendedPath(images, "1"))) {
            assertArrayEquals(bytes, in.readAllBytes());
        }
    }

    @Test
    public void choosesTheCollectionCleansTheFolderAndDeletesOnFailure() throws Exception {
        MainActivity activity = launch();
        // With the trailing "!" dropped the name has 70 characters, and the path keeps only the
        // first 60: "Trip-2026_" followed by 50 x's.
        String longFolder = "Trip-2026_" + "x".repeat(60) + "!";
        Map<String, Object> audio = export(activity, "a.mp3", "audio/mpeg", "audio", longFolder);
        assertEquals("Music/Obvaro/" + ("Trip-2026_" + "x".repeat(60)).substring(0, 60),
            stored(activity, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "relative_path"));
        // A video/mp4 export of kind "clip" with an empty folder is expected in Movies/Obvaro,
        // with no subfolder.
        export(activity, "b.mp4", "video/mp4", "clip", "");
        assertEquals("Movies/Obvaro", stored(activity, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "relative_path"));

        // A finish without a success flag still answers true, but the pending audio row is
        // deleted, as the zero count of a.mp3 rows shows.
        assertEquals(true, Reply.call(activity, EXPORT, "finish", Map.of("token", audio.get("token"))).value);
        try (Cursor cursor = activity.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, "_display_name = ?", new String[] {"a.mp3"}, null)) {
            assertEquals(0, cursor.getCount());
        }
    }

    @Test
    public void galleryGrantsListsOpensAndThumbnailsTheMediaStore() throws Exception {
        MainActivity activity = launch();
        // The access codes are checked only as values: 3 before any grant, then 1 sent to the
        // native side once images and video are granted.
        assertEquals(3, RproGalleryHost.access());
        assertTrue(RproGalleryHost.request());
        Reply.settle();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(7102, asked.requestCode);
        assertArrayEquals(new String[] {"android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_VIDEO",
            "android.permission.READ_MEDIA_VISUAL_USER_SELECTED"}, asked.requestedPermissions);
        // The shadow grants come first so that the state the app checks matches the results below,
        // where 0 is PERMISSION_GRANTED and -1 is PERMISSION_DENIED.
        shadowOf(activity).grantPermissions("android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_VIDEO");
        FfiCalls.drain();
        activity.onRequestPermissionsResult(7102, asked.requestedPermissions, new int[] {0, 0, -1});
        assertTrue(FfiCalls.drain().contains("nativeAccessChanged 1"));

        byte[] bytes = png();
        write(export(activity, "red.png", "image/png", "image", "").get("fd"), bytes);
        Reply.call(activity, EXPORT, "finish", Map.of("token", 1, "success", true));
        // Once published, the export is expected to be counted and listed. open gives a readable
        // descriptor for id 1 and -1 for an id with no row.
        assertEquals(1, RproGalleryHost.count(2));
        assertEquals("red.png", new JSONArray(RproGalleryHost.list(2, 0, 10)).getJSONObject(0).getString("name"));
        assertArrayEquals(bytes, Reply.read(RproGalleryHost.open(2, 1)));
        assertEquals(-1, RproGalleryHost.open(2, 99));
        // The thumbnail is an 8-byte little-endian header holding width and height, followed by 4
        // bytes per pixel. For example, a 16x12 image takes 8 + 16 * 12 * 4 = 776 bytes.
        ByteBuffer thumb = ByteBuffer.wrap(RproGalleryHost.thumbnail(2, 1, 16)).order(ByteOrder.LITTLE_ENDIAN);
        int width = thumb.getInt();
        int height = thumb.getInt();
        assertTrue(width > 0 && height > 0);
        assertEquals(8 + width * height * 4, thumb.capacity());
    }

    @Test
    public void accessFollowsTheGrantAndForeignRequestsAreNotTaken() {
        MainActivity activity = launch();
        shadowOf(activity).grantPermissions("android.permission.READ_MEDIA_VISUAL_USER_SELECTED");
        FfiCalls.drain();
        // A result for another request code is not taken and sends nothing. Only 7102 is taken,
        // and it sends exactly one nativeAccessChanged line.
        assertFalse(RproGalleryHost.INSTANCE.onPermissionResult(7101));
        assertTrue(RproGalleryHost.INSTANCE.onPermissionResult(7102));
        assertEquals("rpro_ffi nativeAccessChanged 2\n", FfiCalls.drain());
        shadowOf(activity).grantPermissions("android.permission.READ_MEDIA_IMAGES");
        assertEquals(2, RproGalleryHost.access());
    }

    @Test
    public void listPagesNewestFirstWithVideoDurations() throws Exception {
        MainActivity activity = launch();
        // Adds three videos with date_added from 1001 to 1003 and durations of 500, 1000 and 1500.
        for (int i = 1; i <= 3; i++) {
            ContentValues values = new ContentValues();
            values.put("_display_name", "clip" + i + ".mp4");
            values.put("date_added", 1000 + i);
            values.put("duration", 500 * i);
            activity.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        }
        // Newest first, the order is clip3, clip2, clip1. A page starting at 1 with one item
        // therefore holds clip2, whose duration of 500 * 2 = 1000 comes back as duration_ms.
        JSONArray page = new JSONArray(RproGalleryHost.list(1, 1, 1));
        assertEquals(1, page.length());
        assertEquals("clip2.mp4", page.getJSONObject(0).getString("name"));
        assertEquals(1000, page.getJSONObject(0).getLong("duration_ms"));
    }

    @Test
    public void savesAPackageThroughTheDocumentPicker() throws Exception {
        MainActivity activity = launch();
        // A name that is only blank is refused with name_missing.
        assertEquals("name_missing", Reply.call(activity, PACKAGE, "create", Map.of("name", " ")).code);
        // This reply stays pending until the document picker returns, and a second create in the
        // meantime is refused with picker_busy.
        Reply created = Reply.call(activity, PACKAGE, "create", Map.of("name", "p.rpro"));
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.getAction());
        assertEquals("p.rpro", picker.intent.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals("picker_busy", Reply.call(activity, PACKAGE, "create", Map.of("name", "q.rpro")).code);

        File document = File.createTempFile("chosen", ".rpro");
        // Answering the picker with a file URI completes the pending create with the name and a
        // descriptor that writes into the chosen file.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(document)));
        assertEquals("p.rpro", map(created).get("name"));
        write(map(created).get("fd"), "package".getBytes());
        assertEquals("package", Files.readString(document.toPath()));
        assertEquals(true, Reply.call(activity, PACKAGE, "finish", Map.of("token", 1, "success", true)).value);

        Reply cancelled = Reply.call(activity, PACKAGE, "create", Map.of("name", "p.rpro"));
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        // A cancelled package picker answers ok with null, unlike a cancelled media pick, which
        // answers an empty list.
        assertEquals("ok", cancelled.kind);
        assertNull(cancelled.value);
    }

    @Test
    public void debugDestinationAndDebugMediaAnswerOnceInADebuggableBuild() throws Exception {
        File destination = File.createTempFile("debug", ".rpro");
        File media = File.createTempFile("debug", ".png");
        Files.write(media.toPath(), png());
        Intent launch = new Intent().putExtra("debugDestination", destination.getPath()).putExtra("debugMedia", media.getPath());
        MainActivity activity = Reply.launch(launch).get();
        // The flag is set after launch, so the test expects it to be read when each call is made.
        activity.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;

        // In a debuggable build, the first create and the first pickMedia answer at once from the
        // launch extras, with no picker shown.
        Map<String, Object> created = map(Reply.call(activity, PACKAGE, "create", Map.of("name", "x")));
        assertEquals(destination.getName(), created.get("name"));
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> picked = (List<Map<String, Object>>) Reply.call(activity, PICKER, "pickMedia", null).value;
        assertEquals(media.getName(), picked.get(0).get("name"));
        assertArrayEquals(Files.readAllBytes(media.toPath()), Reply.read(picked.get(0).get("fd")));

        // The second calls start real pickers. Their actions are compared as a Set, so the order
        // in which they start does not matter.
        Reply.call(activity, PACKAGE, "create", Map.of("name", "x"));
        Reply.call(activity, PICKER, "pickMedia", null);
        assertEquals(Set.of(Intent.ACTION_CREATE_DOCUMENT, Intent.ACTION_OPEN_DOCUMENT),
            Set.of(shadowOf(activity).getNextStartedActivityForResult().intent.getAction(),
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction()));
    }

    @Test
    public void picksMediaWithThePhotoPickerAndAnswersEachItem() throws Exception {
        MainActivity activity = launch();
        Reply picked = Reply.call(activity, PICKER, "pickMedia", Map.of("types", List.of("image/png", "image/jpeg"), "max", 500, "photos", true));
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_PICK_IMAGES, picker.getAction());
        assertEquals("image/*", picker.getType());
        assertEquals(MediaStore.getPickImagesMaxLimit(), picker.getIntExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, 0));
        assertEquals("picker_busy", Reply.call(activity, PICKER, "pickMedia", null).code);

        File one = File.createTempFile("one", ".png");
        File two = File.createTempFile("two", ".png");
        Files.writeString(two.toPath(), "two");
        // Each ClipData item becomes one entry whose descriptor reads its own file, and the second
        // file holds "two".
        ClipData clip = ClipData.newRawUri(null, Uri.fromFile(one));
        clip.addItem(new ClipData.Item(Uri.fromFile(two)));
        Intent data = new Intent();
        data.setClipData(clip);
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, data);
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> items = (List<Map<String, Object>>) picked.value;
        assertEquals(2, items.size());
        assertEquals("two", new String(Reply.read(items.get(1).get("fd"))));
    }

    @Test
    public void otherPicksUseTheDocumentPickerAndACancelAnswersNothing() {
        MainActivity activity = launch();
        // Mixed image and video types are expected to use ACTION_OPEN_DOCUMENT, with the listed
        // types and multiple selection allowed. A max of 1 turns multiple selection off.
        Reply mixed = Reply.call(activity, PICKER, "pickMedia", Map.of("types", List.of("image/png", "video/mp4"), "photos", true));
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertArrayEquals(new String[] {"image/png", "video/mp4"}, picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null);
        assertEquals(Arrays.asList(), mixed.value);

        Reply.call(activity, PICKER, "pickMedia", Map.of("max", 1));
        assertFalse(shadowOf(activity).getNextStartedActivityForResult().intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, true));
    }
}
