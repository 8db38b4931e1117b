// Stand-in for the Flutter engine's TextureRegistry, written from its callers.
package io.flutter.view;

import android.view.Surface;

import unnamed.u50;

public interface TextureRegistry {
    /** A texture that the engine shows, drawn through its surface. */
    interface SurfaceProducer {
        long id();

        void setSize(int width, int height);

        Surface getSurface();

        void setCallback(u50 callback);

        void release();
    }
}
