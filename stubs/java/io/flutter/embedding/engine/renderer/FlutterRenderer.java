// Stand-in for the Flutter engine's renderer (FlutterRenderer), written from its callers: it makes
// surface producers, each with a real Surface. Like the engine, it cleans their surfaces up when
// the system asks for memory in the background and makes new ones when the app resumes.
package io.flutter.embedding.engine.renderer;

import android.content.ComponentCallbacks2;
import android.graphics.SurfaceTexture;
import android.view.Surface;

import io.flutter.view.TextureRegistry;

import java.util.ArrayList;
import java.util.List;

public final class FlutterRenderer implements TextureRegistry {
    private final List<Producer> producers = new ArrayList<>();
    private long next;

    /** A new surface producer. */
    public TextureRegistry.SurfaceProducer createSurfaceProducer(int type) {
        Producer producer = new Producer(next++);
        producers.add(producer);
        return producer;
    }

    public void onTrimMemory(int level) {
        if (level < ComponentCallbacks2.TRIM_MEMORY_BACKGROUND) return;
        for (Producer producer : new ArrayList<>(producers)) {
            if (producer.surface == null) continue;
            producer.surface.release();
            producer.surface = null;
            if (producer.callback != null) producer.callback.onSurfaceCleanup();
        }
    }

    public void onResume() {
        for (Producer producer : new ArrayList<>(producers)) {
            if (producer.surface == null && producer.callback != null) producer.callback.onSurfaceAvailable();
        }
    }

    private final class Producer implements TextureRegistry.SurfaceProducer {
        private final long id;
        private Surface surface;
        private Callback callback;

        Producer(long id) {
            this.id = id;
        }

        @Override
        public long id() {
            return id;
        }

        @Override
        public void setSize(int width, int height) {
        }

        @Override
        public Surface getSurface() {
            if (surface == null) surface = new Surface(new SurfaceTexture(false));
            return surface;
        }

        @Override
        public void setCallback(Callback callback) {
            this.callback = callback;
        }

        @Override
        public void release() {
            if (surface != null) surface.release();
            surface = null;
            producers.remove(this);
        }
    }
}
