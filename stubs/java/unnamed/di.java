// Stand-in for the Flutter engine (FlutterEngine), written from its callers: its renderer, which
// is the texture registry, and the messenger over which the app's channels and the Dart side talk.
// The Dart side does not run here: whoever plays it calls Messenger.call and sets Messenger.dart.
package unnamed;

import java.util.HashMap;
import java.util.Map;

public final class di {
    public final v50 b = new io.flutter.embedding.engine.renderer.e();
    public final DartExecutor c = new DartExecutor();

    public static final class DartExecutor {
        public final Messenger h = new Messenger();
    }

    public static final class Messenger {
        final Map<String, ru> handlers = new HashMap<>();
        /** The Dart side's end: gets each call that the app sends, or null when nobody listens. */
        public Dart dart;

        public interface Dart {
            void receive(String channel, String method, Object arguments, su reply);
        }

        /** The Dart side calls a channel; a channel without a handler answers not implemented. */
        public void call(String channel, String method, Object arguments, su result) {
            ru handler = handlers.get(channel);
            if (handler == null) {
                result.a();
                return;
            }
            try {
                handler.onMethodCall(new pu(method, arguments), result);
            } catch (Exception error) {
                result.b("error", error.getMessage(), null);
            }
        }

        void toDart(String channel, String method, Object arguments, su reply) {
            if (dart != null) dart.receive(channel, method, arguments, reply);
        }
    }
}
