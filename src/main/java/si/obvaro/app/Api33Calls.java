package si.obvaro.app;

import android.content.Intent;
import android.net.Uri;

/** Calls made only on API 33 and later. */
public final class Api33Calls {
    private Api33Calls() {
    }

    /** The intent's stream Uri. */
    public static Uri streamUri(Intent intent) {
        return intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
    }
}
