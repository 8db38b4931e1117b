/*
 * Launches MainActivity once and checks two things: that each method channel answers a first call
 * as expected, and that the three hosts are registered with the native side.
 */
package si.obvaro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import si.obvaro.dev.FfiCalls;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void registersEveryChannelAndInstallsTheHosts() {
        // Drained first so that the check below only sees the FFI calls made by this launch.
        FfiCalls.drain();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals("native_scene", Reply.call(activity, "rpro.io/display", "displayMode", null).value);
        assertEquals("ok", Reply.call(activity, "rpro.io/diagnostics", "lastAbnormalExit", null).kind);
        // Finishing an unknown token 9 is expected to answer false for an export but true for a
        // package.
        assertEquals(false, Reply.call(activity, "rpro.io/export_destination", "finish", Map.of("token", 9)).value);
        assertEquals(true, Reply.call(activity, "rpro.io/package_destination", "finish", Map.of("token", 9)).value);
        assertEquals(Collections.emptyList(), Reply.call(activity, "rpro.io/addons", "listen", null).value);
        assertEquals("no_native_update", Reply.call(activity, "rpro.io/update", "install", null).code);
        // pickMedia starts a picker and leaves its reply pending, so only the request code of the
        // started activity is checked.
        Reply.call(activity, "rpro.io/media_picker", "pickMedia", null);
        assertEquals(RproMediaPicker.REQUEST, shadowOf(activity).getNextStartedActivityForResult().requestCode);

        String calls = FfiCalls.drain();
        for (String host : new String[] {"RproGalleryHost", "RproAgentHost", "RproGenerationHost"}) {
            assertTrue(calls, calls.contains("nativeRegister si.obvaro.app." + host));
        }
        // With only the user-selected permission granted, the gallery host is expected to report
        // access 2.
        shadowOf(activity).grantPermissions("android.permission.READ_MEDIA_VISUAL_USER_SELECTED");
        assertEquals(2, RproGalleryHost.access());
    }
}
