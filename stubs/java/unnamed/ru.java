// Stand-in for the Flutter engine's MethodChannel.MethodCallHandler, written from its callers.
package unnamed;

import java.io.IOException;

/** Handles the calls that the Dart side makes on a channel. */
public interface ru {
    void onMethodCall(pu call, su result) throws IOException;
}
