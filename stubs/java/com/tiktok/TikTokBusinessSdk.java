// Stand-in for TikTok's business SDK (an ad service, not rebuilt): it takes its configuration,
// starts and calls back.
package com.tiktok;

import android.content.Context;

/**
 * Accepts a configuration whose setters store nothing, and reports success at once without ever
 * calling fail.
 */
public final class TikTokBusinessSdk {
    private TikTokBusinessSdk() {
    }

    public interface TTInitCallback {
        void success();

        void fail(int code, String message);
    }

    public static void initializeSdk(TTConfig config, TTInitCallback callback) {
        callback.success();
    }

    public static final class TTConfig {
        public TTConfig(Context context, String appSecret) {
        }

        public TTConfig setAppId(String appId) {
            return this;
        }

        public TTConfig setTTAppId(String ttAppId) {
            return this;
        }

        public TTConfig disableAutoEnhancedDataPostbackEvent() {
            return this;
        }

        public TTConfig disableAutoIapTrack() {
            return this;
        }

        public TTConfig disableMonitor() {
            return this;
        }
    }
}
