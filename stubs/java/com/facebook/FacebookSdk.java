// Stand-in for Meta's ad SDK start (an ad service, not rebuilt): it starts and calls back.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private FacebookSdk() {
    }

    /** Starts the SDK for the app, then runs the callback. */
    public static void sdkInitialize(Context context, InitializeCallback callback) {
        callback.onInitialized();
    }

    public interface InitializeCallback {
        void onInitialized();
    }
}
