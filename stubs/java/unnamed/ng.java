// Stand-in for Meta's ad SDK start (an ad service, not rebuilt): it starts and calls back.
package unnamed;

import android.content.Context;

public final class ng {
    private ng() {
    }

    /** Starts the SDK for the app, then runs the callback. */
    public static void h(Context context, Runnable callback) {
        callback.run();
    }
}
