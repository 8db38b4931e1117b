/*
 * Places a native SurfaceView behind the Flutter content and binds engine images to Flutter
 * SurfaceProducer textures, driven by calls on the "rpro.io/display" channel. Method calls arrive
 * on the main thread. Native attach and detach work runs in posting order on a dedicated
 * HandlerThread, and each outcome is posted back to the main thread. There, a per-binding
 * surfaceEpoch check drops any result that a later attach, surface cleanup or retirement has
 * overtaken. Bindings are keyed by image id and reference counted. A released binding stays
 * counted in retiring until its texture is freed, and that count limits new bindings. register
 * must run before createTexture, and install before setRect has any effect.
 */
package si.obvaro.app;

import android.app.Activity;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.renderer.FlutterRenderer;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;
import io.flutter.view.TextureRegistry;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kotlin.io.TextStreamsKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import unnamed.o40;

/**
 * Hosts the native display surface and binds Flutter texture surfaces for
 * engine images.
 */
public final class RproDisplayHost implements MethodCallHandler {
    /**
     * Used as the refresh hint whenever the hint file is missing, unreadable, unparsable or
     * negative.
     */
    @Deprecated
    public static final float DEFAULT_REFRESH_HINT = 60f;

    private final Activity activity;
    /**
     * Attach results and texture releases are posted back through this handler to the main thread,
     * where method calls also change the same binding state.
     */
    private final Handler mainHandler;
    /**
     * Quit by releaseImages after the final retirements have been queued on it.
     */
    private final HandlerThread imageThread;
    /**
     * The thread runs one task at a time in posting order, so a detach posted by retire always
     * runs after any attach posted earlier for the same image id.
     */
    private final Handler imageHandler;
    /**
     * Live bindings by image id. A binding leaves this map on its last release or on failure,
     * before its native detach and texture release have finished.
     */
    private final HashMap<Integer, ImageBinding> images;

    private TextureRegistry textures;
    /**
     * Bindings that are retired but whose SurfaceProducer is not yet released. retire increments
     * it and releaseTexture decrements it, and bindImage adds it to images.size() for the
     * six-binding cap.
     */
    private int retiring;
    /**
     * Stays null until install finds a content root. install uses it as its already-installed
     * guard, and place does nothing while it is null.
     */
    private SurfaceView view;

    /**
     * The image thread starts at once, so each host owns a running thread until releaseImages
     * quits it.
     */
    public RproDisplayHost(Activity activity) {
        this.activity = activity;
        this.mainHandler = new Handler(Looper.getMainLooper());
        HandlerThread thread = new HandlerThread("rpro-image-binding");
        thread.start();
        this.imageThread = thread;
        this.imageHandler = new Handler(thread.getLooper());
        this.images = new HashMap<Integer, ImageBinding>();
    }

    /**
     * The refresh hint is applied to the window before the content root lookup, so it is set even
     * when no root is found. In that case view stays null and a later call tries again.
     */
    public final void install() {
        if (view != null) return;
        float hint = refreshHint();
        Window window = activity.getWindow();
        WindowManager.LayoutParams params = activity.getWindow().getAttributes();
        params.preferredRefreshRate = hint;
        window.setAttributes(params);
        Log.i("rpro-diag", "DART_HOST refresh_hint=" + hint);
        FrameLayout root = activity.findViewById(android.R.id.content);
        if (root == null) return;

        SurfaceView surfaceView = new SurfaceView(activity);
        // The native side is attached when the surface is created and detached when it is
        // destroyed. Size changes are not forwarded.
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                Surface surface = holder.getSurface();
                Native.nativeAttach(surface);
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) { Native.nativeDetach(); }
        });
        // Index 0 puts the surface beneath the existing content children. The 1x1 size keeps it
        // out of sight until setRect places it.
        root.addView(surfaceView, 0, new FrameLayout.LayoutParams(1, 1));
        this.view = surfaceView;
    }

    /**
     * Must run before any createTexture call, because bindImage rejects requests while textures is
     * null.
     */
    public final void register(FlutterEngine flutterEngine) {
        this.textures = flutterEngine.getRenderer();
        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "rpro.io/display").setMethodCallHandler(this);
    }

    @Override
    public void onMethodCall(MethodCall call, Result result) {
        if (call.a.equals("displayMode")) {
            result.c("native_scene");
            return;
        }
        if (call.a.equals("createTexture")) {
            // A missing imageId, width or height becomes 0, and bindImage turns that into
            // invalid_image_binding.
            Integer imageValue = (Integer) call.a("imageId");
            int imageId = imageValue == null ? 0 : imageValue;
            Integer widthValue = (Integer) call.a("width");
            int width = widthValue == null ? 0 : widthValue;
            Integer heightValue = (Integer) call.a("height");
            int height = heightValue == null ? 0 : heightValue;
            bindImage(imageId, width, height, result);
            return;
        }
        if (call.a.equals("textureReady")) {
            Integer imageValue = (Integer) call.a("imageId");
            int imageId = imageValue == null ? 0 : imageValue;
            ImageBinding binding = images.get(imageId);
            // Accepted only for a live, unclosed binding whose current surface already holds an
            // image. Because of short-circuiting, native is asked last and is not contacted for a
            // stale binding.
            if (binding == null || !binding.firstImage || binding.closed || !Native.nativeTextureReady(imageId, true)) {
                result.b("image_binding_stale", "The engine image binding is no longer current", null);
                return;
            }
            // Remembered so that a re-attach after surface cleanup signals readiness to native
            // again without another textureReady call.
            binding.clientReady = true;
            result.c(null);
            return;
        }
        if (call.a.equals("releaseTexture")) {
            Integer imageValue = (Integer) call.a("imageId");
            releaseImage(imageValue == null ? 0 : imageValue);
            result.c(null);
            return;
        }
        if (!call.a.equals("setRect")) {
            result.a();
            return;
        }
        Object visibleValue = call.a("visible");
        boolean visible = visibleValue == null ? false : (Boolean) visibleValue;
        // Values arrive in logical pixels and are scaled by density, then truncated. With density
        // 2.75, x = 10.5 gives 28.875 and so 28. A missing visible flag counts as hidden.
        float density = activity.getResources().getDisplayMetrics().density;
        Double xValue = (Double) call.a("x");
        int x = (int) ((xValue == null ? 0.0 : xValue.doubleValue()) * density);
        Double yValue = (Double) call.a("y");
        int y = (int) ((yValue == null ? 0.0 : yValue.doubleValue()) * density);
        Double widthValue = (Double) call.a("width");
        int width = (int) ((widthValue == null ? 0.0 : widthValue.doubleValue()) * density);
        Double heightValue = (Double) call.a("height");
        int height = (int) ((heightValue == null ? 0.0 : heightValue.doubleValue()) * density);
        place(visible, x, y, width, height);
        result.c(null);
    }

    /**
     * A repeat request for an id that is already bound shares its texture and adds a reference. It
     * gets the texture id at once if the first image is attached; otherwise it queues with the
     * earlier requests.
     */
    private void bindImage(final int imageId, final int width, final int height, final Result result) {
        TextureRegistry registry = textures;
        if (registry == null || imageId <= 0 || width <= 0 || height <= 0) {
            result.b("invalid_image_binding", "A live engine image identity and pixel size are required", null);
            return;
        }

        ImageBinding existing = images.get(imageId);
        if (existing != null) {
            if (existing.width != width || existing.height != height) {
                result.b("image_size_changed", "An image resource cannot change its size", null);
                return;
            }
            existing.refs += 1;
            if (existing.firstImage) result.c(existing.texture.id());
            else existing.waiting.add(result);
            return;
        }
        // Live plus retiring bindings are capped at six. With four live and two still retiring, a
        // new id gets image_bindings_busy until a release completes.
        if (images.size() + retiring >= 6) {
            result.b("image_bindings_busy", "Native image consumers still hold the available binding resources", null);
            return;
        }

        TextureRegistry.SurfaceProducer texture;
        try {
            // If creating the producer throws, the exception message is reported and nothing is
            // stored, so the cap is unaffected.
            texture = ((FlutterRenderer) registry).createSurfaceProducer(1);
        } catch (Exception error) {
            result.b("image_texture_unavailable", error.getMessage(), null);
            return;
        }
        texture.setSize(width, height);
        final ImageBinding binding = new ImageBinding(imageId, width, height, texture);
        // The binding is stored before its callback is set and the first attach starts, so repeat
        // requests for the id queue on it.
        binding.waiting.add(result);
        images.put(imageId, binding);
        texture.setCallback(new TextureRegistry.SurfaceProducer.Callback() {
            public void onSurfaceCreated() {}

            @Override
            public void onSurfaceAvailable() {
                // Re-attaches when the producer supplies a new surface, unless the binding has
                // been retired.
                if (!binding.closed) attachImage(binding);
            }

            public void onSurfaceDestroyed() {}

            @Override
            public void onSurfaceCleanup() {
                // Bumping the epoch voids any attach still in flight. Clearing firstImage makes
                // textureReady report stale and makes new requests queue until the next attach
                // succeeds.
                binding.surfaceEpoch += 1;
                binding.firstImage = false;
                Native.nativeTextureReady(imageId, false);
                Native.nativeDetachTexture(imageId);
            }
        });
        attachImage(binding);
    }

    /**
     * The surface is fetched on the calling thread, handed to native on the image thread, and the
     * outcome is finished on the main thread. A getSurface failure fails the whole binding: every
     * waiting request gets image_surface_unavailable and the binding is retired.
     */
    final void attachImage(final ImageBinding binding) {
        // Each attach starts a new epoch; results from an older one are ignored.
        final int epoch = binding.surfaceEpoch + 1;
        binding.surfaceEpoch = epoch;
        final Surface surface;
        try {
            surface = binding.texture.getSurface();
        } catch (Exception error) {
            failBinding(binding, "image_surface_unavailable", error.getMessage() == null ? "The image surface is unavailable" : error.getMessage());
            return;
        }
        imageHandler.post(new Runnable() {
            @Override
            public void run() {
                final boolean attached = Native.nativeAttachTexture(binding.imageId, surface);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Drops closed or superseded attaches. For example, attach sets the epoch
                        // to 3 and a cleanup then raises it to 4, so the result of attach 3 is
                        // discarded.
                        if (binding.closed || binding.surfaceEpoch != epoch) return;
                        if (!attached) {
                            failBinding(binding, "image_attachment_failed", "The engine image could not be published to its native binding");
                            return;
                        }
                        // All queued requests get the texture id together. Readiness that the
                        // client already declared is re-sent to native for the new surface.
                        binding.firstImage = true;
                        for (Result pending : binding.waiting) pending.c(binding.texture.id());
                        binding.waiting.clear();
                        if (binding.clientReady) Native.nativeTextureReady(binding.imageId, true);
                        Log.i("rpro-diag", "IMAGE_BINDING ready image=" + binding.imageId + " texture=" + binding.texture.id() + " size=" + binding.width + "x" + binding.height);
                    }
                });
            }
        });
    }

    private void place(boolean visible, int x, int y, int width, int height) {
        SurfaceView surfaceView = view;
        if (surfaceView == null) return;
        // Hidden or zero-sized placements shrink the view to 1x1 at the top-left instead of hiding
        // it. The view is never made invisible, which for a SurfaceView would destroy its surface
        // and detach native.
        if (!visible || width <= 0) width = 1;
        if (!visible || height <= 0) height = 1;
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
        if (visible) {
            params.leftMargin = x;
            params.topMargin = y;
        }
        surfaceView.setLayoutParams(params);
        surfaceView.setVisibility(View.VISIBLE);
    }

    /**
     * Reads the trimmed text of rpro_refresh_hint in the app files directory. A missing or
     * unreadable file, text that o40.f0 or Float.parseFloat rejects, or a negative value all give
     * 60. A value of 0 is returned as it is.
     */
    private float refreshHint() {
        try {
            File file = new File(activity.getFilesDir(), "rpro_refresh_hint");
            String text;
            try (InputStreamReader reader = new InputStreamReader(new FileInputStream(file), Charsets.UTF_8)) {
                text = StringsKt.trim(TextStreamsKt.readText(reader)).toString();
            }
            Float value = null;
            try {
                if (o40.f0(text)) value = Float.parseFloat(text);
            } catch (NumberFormatException ignored) {}
            return value == null || value < 0f ? DEFAULT_REFRESH_HINT : value;
        } catch (Exception error) {
            return DEFAULT_REFRESH_HINT;
        }
    }

    /**
     * Runs on the image thread, posted there by retire. It then posts the texture release to the
     * main thread, so the producer is released only after native has let go of its surface.
     */
    private static void detachNative(final ImageBinding binding, final RproDisplayHost host) {
        Native.nativeDetachTexture(binding.imageId);
        host.mainHandler.post(new Runnable() {
            @Override
            public void run() { releaseTexture(binding, host); }
        });
    }

    public static void detachImage(ImageBinding binding, RproDisplayHost host) {
        detachNative(binding, host);
    }

    private static void releaseTexture(ImageBinding binding, RproDisplayHost host) {
        // The callback is cleared first so no later surface event reaches the retired binding. The
        // decrement frees one slot under the binding cap.
        binding.texture.setCallback(null);
        binding.texture.release();
        host.retiring -= 1;
    }

    public static void releaseBinding(ImageBinding binding, RproDisplayHost host) {
        releaseTexture(binding, host);
    }

    /**
     * Each createTexture reference needs its own releaseTexture, and unknown ids are ignored. Only
     * the last release removes the binding, passes image_binding_cancelled to requests still
     * waiting, and retires it.
     */
    private void releaseImage(int imageId) {
        ImageBinding binding = images.get(imageId);
        if (binding == null) return;
        binding.refs -= 1;
        if (binding.refs > 0) return;
        images.remove(imageId);
        for (Result pending : binding.waiting) pending.b("image_binding_cancelled", "The image binding was released", null);
        binding.waiting.clear();
        retire(binding);
    }

    /**
     * Every waiting request gets the given code. The binding is then dropped from the map and
     * retired, so a later request for the same id starts a fresh binding.
     */
    private void failBinding(ImageBinding binding, String code, String message) {
        for (Result pending : binding.waiting) pending.b(code, message, null);
        binding.waiting.clear();
        images.remove(binding.imageId);
        retire(binding);
    }

    /**
     * closed makes repeat calls do nothing. The epoch bump voids any attach still in flight,
     * native hears at once that the texture is not ready, and the slot stays counted in retiring
     * until releaseTexture runs.
     */
    private void retire(ImageBinding binding) {
        if (binding.closed) return;
        binding.closed = true;
        binding.surfaceEpoch += 1;
        Native.nativeTextureReady(binding.imageId, false);
        retiring += 1;
        imageHandler.post(new Runnable() {
            @Override
            public void run() {
                detachNative(binding, RproDisplayHost.this);
            }
        });
    }

    public final void releaseImages() {
        // The copy lets releaseImage remove entries from images during the loop. Forcing refs to 1
        // retires each binding in one pass, whatever references remain.
        List<ImageBinding> bindings = new ArrayList<ImageBinding>(images.values());
        for (ImageBinding binding : bindings) {
            binding.refs = 1;
            releaseImage(binding.imageId);
        }
        // quitSafely still runs the detach tasks already queued, since they are due, before the
        // thread ends.
        imageThread.quitSafely();
    }

    /**
     * Per-image state shared by the channel handlers, the attach round trip and the producer
     * callbacks. waiting holds requests until the first attach succeeds, and refs counts
     * createTexture calls not yet released. surfaceEpoch identifies the current attach, and
     * firstImage is true while the current surface is attached. clientReady records that Dart
     * declared readiness, and closed marks retirement, after which the binding is never revived.
     */
    public static final class ImageBinding {
        private final int imageId;
        private final int width;
        private final int height;
        private final TextureRegistry.SurfaceProducer texture;
        private final ArrayList<Result> waiting = new ArrayList<Result>();
        private int refs = 1;
        private int surfaceEpoch;
        private boolean firstImage;
        private boolean clientReady;
        private boolean closed;

        public ImageBinding(int imageId, int width, int height, TextureRegistry.SurfaceProducer texture) {
            this.imageId = imageId;
            this.width = width;
            this.height = height;
            this.texture = texture;
        }

        public final boolean getClientReady() {
            return clientReady;
        }

        public final boolean getClosed() {
            return closed;
        }

        public final boolean getFirstImage() {
            return firstImage;
        }

        public final int getHeight() {
            return height;
        }

        public final int getImageId() {
            return imageId;
        }

        public final int getRefs() {
            return refs;
        }

        public final int getSurfaceEpoch() {
            return surfaceEpoch;
        }

        public final TextureRegistry.SurfaceProducer getTexture() {
            return texture;
        }

        public final ArrayList<Result> getWaiting() {
            return waiting;
        }

        public final int getWidth() {
            return width;
        }

        public final void setClientReady(boolean clientReady) {
            this.clientReady = clientReady;
        }

        public final void setClosed(boolean closed) {
            this.closed = closed;
        }

        public final void setFirstImage(boolean firstImage) {
            this.firstImage = firstImage;
        }

        public final void setRefs(int refs) {
            this.refs = refs;
        }

        public final void setSurfaceEpoch(int surfaceEpoch) {
            this.surfaceEpoch = surfaceEpoch;
        }
    }

    /**
     * The static initializer loads rpro_ffi the first time this class is used, so the first native
     * call, from a surface callback or the image thread, triggers the load.
     */
    public static final class Native {
        public static final Native INSTANCE = new Native();

        static {
            System.loadLibrary("rpro_ffi");
        }

        private Native() {}

        public static final native boolean nativeAttach(Surface surface);

        public static final native boolean nativeAttachTexture(int imageId, Surface surface);

        public static final native void nativeDecoderCapacity(String codec, String mime, int initialTimeoutMs, double tokenRate, boolean hasSignedMediaDecoder);

        public static final native void nativeDetach();

        public static final native void nativeDetachTexture(int imageId);

        public static final native boolean nativeTextureReady(int imageId, boolean ready);

        public static final native void nativeShutdown();

        public static final native void nativeTrimMemory(int level);
    }
}
