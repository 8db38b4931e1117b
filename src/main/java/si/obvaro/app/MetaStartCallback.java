package si.obvaro.app;

import com.facebook.FacebookSdk;

/** The Meta start callback: logs the start for the country. */
public final class MetaStartCallback implements FacebookSdk.InitializeCallback {
    public final String country;

    public MetaStartCallback(String country) {
        this.country = country;
    }

    @Override
    public void onInitialized() {
        RproPlayApplication.onMetaStarted(country);
    }
}
