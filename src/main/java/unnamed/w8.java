package unnamed;

import android.content.Intent;
import android.net.Uri;

/** Calls made only on API 33 and later. */
public final class w8 {
    private w8() {
    }

    /** The intent's stream Uri. */
    public static Uri h(Intent intent) {
        return intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
    }
}
