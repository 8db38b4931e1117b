// Stand-in for the Flutter engine's TextureRegistry, which its renderer implements, written from its
// callers.
package io.flutter.view;

import android.view.Surface;

public interface TextureRegistry {
    /** A texture that the engine shows, drawn through its surface. */
    interface SurfaceProducer {
        long id();

        void setSize(int width, int height);

        Surface getSurface();

        void setCallback(Callback callback);

        void release();

        /** Told when the producer's surface is cleaned up and when a new one is available. */
        interface Callback {
            void onSurfaceAvailable();

            void onSurfaceCleanup();
        }
    }
}
