// Stand-in for the Flutter engine's TextureRegistry.SurfaceProducer.Callback, written from its callers.
package unnamed;

/** Told when a surface producer's surface is cleaned up and when a new one is available. */
public interface u50 {
    void onSurfaceAvailable();

    void onSurfaceCleanup();
}
