// Stand-in for the Flutter engine's texture registry type, written from its callers.
package unnamed;

/** The engine's texture registry; the renderer implements it. */
public interface v50 {
}
