/*
 * Robolectric tests for the native display host on its channel: the refresh hint file, the native
 * surface under the Flutter content and its rectangle, and the image textures with their reference
 * counts, slot limit, size checks and release on the image thread, plus the decoder capacities
 * declared at start. Native calls are read back as text from FfiCalls, and Reply.settle lets
 * posted image-thread work finish before checking.
 */
package si.obvaro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import io.flutter.view.TextureRegistry;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import si.obvaro.dev.Device;
import si.obvaro.dev.FfiCalls;

@RunWith(RobolectricTestRunner.class)
public class DisplayTest {
    private static final String DISPLAY = "rpro.io/display";

    @Before
    public void clear() {
        // Each test starts with an empty record of native calls, so calls left over from a
        // previous test cannot match.
        FfiCalls.drain();
    }

    /**
     * Writes or deletes the refresh hint file before launching, since the launched activity reads
     * it; null means no file at all.
     */
    private static MainActivity launch(String hint) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "rpro_refresh_hint");
        if (hint == null) file.delete();
        else Files.writeString(file.toPath(), hint);
        return Reply.launch(new Intent()).get();
    }

    private static Reply texture(MainActivity activity, int id, int width, int height) {
        // Asks the display channel for a texture for one image at a pixel size; the Reply carries
        // the texture id or an error code.
        return Reply.call(activity, DISPLAY, "createTexture", Map.of("imageId", id, "width", width, "height", height));
    }

    @Test
    public void placesTheNativeSurfaceBehindTheContent() throws Exception {
        // Spaces around the hint are ignored, and 90 becomes the window's preferred refresh rate.
        MainActivity activity = launch(" 90 ");
        assertEquals(90f, activity.getWindow().getAttributes().preferredRefreshRate, 0f);
        ViewGroup root = activity.findViewById(android.R.id.content);
        SurfaceView view = (SurfaceView) root.getChildAt(0);
        // The native SurfaceView is the first child of the content root, so later children lie
        // above it, and it starts at a 1x1 size.
        assertEquals(1, view.getLayoutParams().width);
        assertEquals(1, view.getLayoutParams().height);
        // Each holder callback is driven through create and then destroy, which must reach native
        // as an attach with a null surface followed by a detach.
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(view.getHolder());
            callback.surfaceDestroyed(view.getHolder());
        }
        assertTrue(FfiCalls.drain().contains("rpro_ffi nativeAttach null\nrpro_ffi nativeDetach\n"));
        assertEquals("native_scene", Reply.call(activity, DISPLAY, "displayMode", null).value);
        // A method the channel does not know is answered with notImplemented rather than an error.
        assertEquals("notImplemented", Reply.call(activity, DISPLAY, "other", null).kind);
    }

    @Test
    public void refreshHintFallsBackTo60() throws Exception {
        // A missing file, text that is not a number and a negative number each fall back to 60,
        // while 0 is taken as given.
        assertEquals(60f, launch(null).getWindow().getAttributes().preferredRefreshRate, 0f);
        assertEquals(60f, launch("fast").getWindow().getAttributes().preferredRefreshRate, 0f);
        assertEquals(60f, launch("-1").getWindow().getAttributes().preferredRefreshRate, 0f);
        assertEquals(0f, launch("0").getWindow().getAttributes().preferredRefreshRate, 0f);
    }

    @Test
    public void setRectScalesByDensityAndHidesAt1x1() throws Exception {
        MainActivity activity = launch(null);
        // With density 2.75, x 10.5 gives 28.875 which lands at 28, y 4 gives 11, width 100 gives
        // 275 and height 50 gives 137.5 which lands at 137, so fractions are dropped.
        activity.getResources().getDisplayMetrics().density = 2.75f;
        SurfaceView view = (SurfaceView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        Reply.call(activity, DISPLAY, "setRect", Map.of("visible", true, "x", 10.5, "y", 4.0, "width", 100.0, "height", 50.0));
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
        assertEquals(Arrays.asList(28, 11, 275, 137), Arrays.asList(params.leftMargin, params.topMargin, params.width, params.height));

        // A zero width does not hide the view: the width is held at 1 pixel while the height still
        // follows the request.
        Reply.call(activity, DISPLAY, "setRect", Map.of("visible", true, "x", 10.5, "y", 4.0, "width", 0.0, "height", 50.0));
        assertEquals(1, view.getLayoutParams().width);
        assertEquals(137, view.getLayoutParams().height);

        // An invisible rectangle is achieved by moving the view to 0,0 at 1x1, not by changing its
        // visibility.
        Reply.call(activity, DISPLAY, "setRect", Map.of("visible", false, "x", 10.5, "y", 4.0, "width", 100.0, "height", 50.0));
        params = (FrameLayout.LayoutParams) view.getLayoutParams();
        assertEquals(Arrays.asList(0, 0, 1, 1), Arrays.asList(params.leftMargin, params.topMargin, params.width, params.height));
        assertEquals(SurfaceView.VISIBLE, view.getVisibility());
    }

    @Test
    public void sharesOneTextureAnImageAndReleasesItWithItsLastReference() throws Exception {
        ActivityController<MainActivity> controller = Reply.launch(new Intent());
        MainActivity activity = controller.get();
        // The first createTexture is answered only after the image thread runs, so kind stays null
        // until settle.
        Reply first = texture(activity, 1, 64, 32);
        assertEquals(null, first.kind);
        Reply.settle();
        assertEquals(0L, first.value);
        assertTrue(FfiCalls.drain().contains("nativeAttachTexture 1 surface"));
        // A second request for the same image at the same size is answered at once with the same
        // texture id and adds a reference.
        assertEquals(0L, texture(activity, 1, 64, 32).value);
        assertEquals("ok", Reply.call(activity, DISPLAY, "textureReady", Map.of("imageId", 1)).kind);
        assertTrue(FfiCalls.drain().contains("nativeTextureReady 1 true"));

        // The first of two releases only drops a reference, so no detach reaches native yet.
        Reply.call(activity, DISPLAY, "releaseTexture", Map.of("imageId", 1));
        Reply.settle();
        assertFalse(FfiCalls.drain().contains("nativeDetachTexture 1"));
        Reply.call(activity, DISPLAY, "releaseTexture", Map.of("imageId", 1));
        Reply.settle();
        // The last release marks the texture not ready and then detaches it, after which
        // textureReady for that image reports a stale binding.
        assertEquals("rpro_ffi nativeTextureReady 1 false\nrpro_ffi nativeDetachTexture 1\n", FfiCalls.drain());
        assertEquals("image_binding_stale", Reply.call(activity, DISPLAY, "textureReady", Map.of("imageId", 1)).code);

        texture(activity, 2, 8, 8);
        Reply.settle();
        // Destroying the activity detaches any texture still bound, once the image thread has run.
        controller.pause().stop().destroy();
        Reply.settle();
        assertTrue(FfiCalls.drain().contains("nativeDetachTexture 2"));
    }

    @Test
    public void refusesChangedSizesMissingIdsAndASeventhBinding() throws Exception {
        MainActivity activity = launch(null);
        // An image id of 0 or a zero dimension is refused as invalid, and textureReady for an id
        // never bound is reported stale.
        assertEquals("invalid_image_binding", texture(activity, 0, 8, 8).code);
        assertEquals("invalid_image_binding", texture(activity, 1, 8, 0).code);
        assertEquals("image_binding_stale", Reply.call(activity, DISPLAY, "textureReady", Map.of("imageId", 9)).code);
        // Six bindings fill every slot; asking for bound image 1 at another size is refused as a
        // size change, and a seventh image finds no slot free.
        for (int id = 1; id <= 6; id++) texture(activity, id, 8, 8);
        assertEquals("image_size_changed", texture(activity, 1, 16, 8).code);
        assertEquals("image_bindings_busy", texture(activity, 7, 8, 8).code);

        // A released binding keeps its slot until its texture is released on the image thread.
        Reply.call(activity, DISPLAY, "releaseTexture", Map.of("imageId", 6));
        assertEquals("image_bindings_busy", texture(activity, 7, 8, 8).code);
        Reply.settle();
        // After settle the slot held by image 6 is free, and the seventh binding completes.
        Reply seventh = texture(activity, 7, 8, 8);
        Reply.settle();
        assertEquals("ok", seventh.kind);
    }

    @Test
    public void callersStillWaitingAreCancelled() throws Exception {
        MainActivity activity = launch(null);
        Reply first = texture(activity, 3, 8, 8);
        Reply second = texture(activity, 3, 8, 8);
        // Both callers for image 3 are still waiting when the two releases drop its references, so
        // each is answered as cancelled at once.
        Reply.call(activity, DISPLAY, "releaseTexture", Map.of("imageId", 3));
        Reply.call(activity, DISPLAY, "releaseTexture", Map.of("imageId", 3));
        assertEquals("image_binding_cancelled", first.code);
        assertEquals("image_binding_cancelled", second.code);
        Reply.settle();
        assertFalse(FfiCalls.drain().contains("IMAGE_BINDING"));
    }

    @Test
    public void imageBindingTaskDetachesForZeroAndReleasesOtherwise() throws Exception {
        MainActivity activity = launch(null);
        // A separate host is built only to own the task; its native calls are drained so only the
        // task's own remain to check.
        RproDisplayHost host = new RproDisplayHost(activity);
        FfiCalls.drain();
        List<String> done = new ArrayList<>();
        TextureRegistry.SurfaceProducer producer = new TextureRegistry.SurfaceProducer() {
            public long id() { return 4; }
            public void setSize(int width, int height) {}
            public Surface getSurface() { return null; }
            public void setCallback(TextureRegistry.SurfaceProducer.Callback callback) { done.add("callback " + callback); }
            public void release() { done.add("release"); }
        };
        RproDisplayHost.ImageBinding binding = new RproDisplayHost.ImageBinding(5, 8, 8, producer);
        // Selector 2 clears the producer's callback and releases it, making no native call.
        new ImageBindingTask(binding, host, 2).run();
        assertEquals(Arrays.asList("callback null", "release"), done);
        assertEquals("", FfiCalls.drain());
        // Selector 0 detaches image 5 in native, and after settle it has also cleared and released
        // the producer, bringing the list to four entries.
        new ImageBindingTask(binding, host, 0).run();
        assertEquals("rpro_ffi nativeDetachTexture 5\n", FfiCalls.drain());
        Reply.settle();
        assertEquals(4, done.size());
    }

    @Test
    public void newestFirstComparatorPutsTheLatestFileFirst() throws Exception {
        File old = File.createTempFile("old", ".zip");
        File recent = File.createTempFile("recent", ".zip");
        // Modification times a million milliseconds apart make the expected order unambiguous.
        old.setLastModified(1_000_000L);
        recent.setLastModified(2_000_000L);
        File[] files = {old, recent};
        Arrays.sort(files, new NewestFirstComparator());
        assertEquals(recent, files[0]);
    }

    @Test
    public void declaresOnlyHardwareH264AndHevcDecoders() throws Exception {
        // Of the four fake codecs only the hardware decoder qualifies; it is declared once per
        // MIME type it handles, while the encoder, the software decoder and the VP9 decoder are
        // skipped.
        Device.codec("codec", "hw.both", "video/avc,video/hevc", "hw", "decoder", "4", "60");
        Device.codec("codec", "hw.encoder", "video/avc", "hw", "encoder", "4", "60");
        Device.codec("codec", "sw.decoder", "video/avc", "sw", "decoder", "4", "60");
        Device.codec("codec", "hw.vp9", "video/x-vnd.on2.vp9", "hw", "decoder", "4", "60");
        launch(null);
        // The replaceAll removes every recorded line that is not a decoder capacity call, so only
        // the declarations are compared.
        assertEquals("rpro_ffi nativeDecoderCapacity hw.both video/avc 4 60.0 false\n"
            + "rpro_ffi nativeDecoderCapacity hw.both video/hevc 4 60.0 false\n",
            FfiCalls.drain().replaceAll("(?m)^(?!.*nativeDecoderCapacity).*\n", ""));
    }
}
