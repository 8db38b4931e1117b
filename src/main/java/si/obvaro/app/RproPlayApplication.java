package si.obvaro.app;

import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.facebook.FacebookSdk;
import com.tiktok.TikTokBusinessSdk;

import java.util.Locale;
import java.util.Set;

import kotlin.collections.SetsKt;
import kotlin.text.StringsKt;

/**
 * The process-lifetime start of the advertising SDKs, from the one place that
 * exists before any screen does.
 *
 * Declare it on the manifest's application element:
 *
 *   <application android:name="si.obvaro.app.RproPlayApplication" ...>
 *
 * The country controls what starts, and both SDKs read the same signal.
 */
public final class RproPlayApplication extends Application {
    @Override
    public void onCreate() {
        // Every Application.onCreate override must call super.onCreate.
        super.onCreate();
        final String country = residence();
        // An unknown country is handled like a consent-first one, so neither SDK starts.
        if (country.isEmpty() || CONSENT_FIRST.contains(country)) {
            Log.i(TAG, "advertising SDKs not started: country '" + country
                + "' asks for consent first or is unknown");
            return;
        }
        startTikTok(country);
        startMeta(country);
    }

    /**
     * Where the person lives, as the platform reports it: the SIM, the network
     * it is registered to, the region of the device's language.
     */
    private String residence() {
        final Object service = getSystemService(Context.TELEPHONY_SERVICE);
        final TelephonyManager telephony =
            service instanceof TelephonyManager ? (TelephonyManager) service : null;
        // The array order sets the precedence: SIM, then network, then locale region. A SIM
        // reporting "si" gives "SI", which is in CONSENT_FIRST, so nothing starts even if the
        // locale region is US.
        final String[] candidates = {
            telephony != null ? telephony.getSimCountryIso() : null,
            telephony != null ? telephony.getNetworkCountryIso() : null,
            Locale.getDefault().getCountry(),
        };
        for (String candidate : candidates) {
            if (candidate != null && !StringsKt.isBlank(candidate)) {
                // Locale.ROOT keeps the upper-casing independent of the device language, so the
                // result matches the upper-case entries in CONSENT_FIRST.
                return candidate.toUpperCase(Locale.ROOT);
            }
        }
        // Without a country the conservative reading is an asking country.
        return "";
    }

    private void startMeta(final String country) {
        try {
            // The start is logged from the SDK's callback.
            FacebookSdk.sdkInitialize(this, new MetaStartCallback(country));
        } catch (final Throwable error) {
            Log.w(TAG, "Meta did not start: " + error.getClass().getSimpleName());
        }
    }

    private void startTikTok(final String country) {
        if (TIKTOK_APP_SECRET.isEmpty()) {
            Log.i(TAG, "TikTok not started: this build carries no app secret");
            return;
        }
        // The SDK's app id is set to this app's package name.
        final TikTokBusinessSdk.TTConfig config = new TikTokBusinessSdk.TTConfig(this, TIKTOK_APP_SECRET)
            .setAppId(getPackageName())
            .setTTAppId(TIKTOK_APP_ID)
            // The SDK must not add events of its own.
            .disableAutoEnhancedDataPostbackEvent()
            .disableAutoIapTrack()
            .disableMonitor();
        // The catch means a TikTok failure still lets startMeta run afterwards.
        try {
            TikTokBusinessSdk.initializeSdk(config, new TikTokBusinessSdk.TTInitCallback() {
                @Override
                public void success() {
                    Log.i(TAG, "TikTok started (country '" + country + "')");
                }

                @Override
                public void fail(int code, String message) {
                    Log.w(TAG, "TikTok did not start: " + code + " " + message);
                }
            });
        } catch (final Throwable error) {
            Log.w(TAG, "TikTok did not start: " + error.getClass().getSimpleName());
        }
    }

    public static final String TAG = "rpro-ads";

    private static final String TIKTOK_APP_SECRET = "YOUR_TIKTOK_APP_SECRET";
    private static final String TIKTOK_APP_ID = "YOUR_TIKTOK_APP_ID";

    /** Entry point of the Meta start callback. */
    public static void onMetaStarted(final String country) {
        logMetaStarted(country);
    }

    private static void logMetaStarted(final String country) {
        Log.i(TAG, "Meta started (country '" + country + "')");
    }

    // Countries that ask for consent BEFORE an advertising SDK measures: every
    // EEA/EU member, Iceland, Liechtenstein, Norway, the UK and Switzerland.
    private static final Set<String> CONSENT_FIRST = SetsKt.setOf(
        "AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE",
        "GR", "HU", "IE", "IT", "LV", "LT", "LU", "MT", "NL", "PL", "PT",
        "RO", "SK", "SI", "ES", "SE", "IS", "LI", "NO", "GB", "UK", "CH"
    );
}
