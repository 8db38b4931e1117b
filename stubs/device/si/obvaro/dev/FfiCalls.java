// Part of the device stand-in: reads back the calls that the native engine's stand-in received.
package si.obvaro.dev;

public final class FfiCalls {
    static {
        System.loadLibrary("rpro_ffi");
    }

    private FfiCalls() {
    }

    /** The lines "rpro_ffi NAME ARGS" said since the last drain. */
    public static native String drain();
}
