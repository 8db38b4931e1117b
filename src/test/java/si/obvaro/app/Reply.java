package si.obvaro.app;

import unnamed.di;
import unnamed.su;

/** What a channel answered to one call of the Dart side. */
final class Reply implements su {
    String kind;
    Object value;
    String code;

    static Reply call(MainActivity activity, String channel, String method, Object arguments) {
        Reply reply = new Reply();
        activity.getFlutterEngine().c.h.call(channel, method, arguments, reply);
        return reply;
    }

    @Override
    public void c(Object value) {
        kind = "ok";
        this.value = value;
    }

    @Override
    public void b(String code, String message, Object details) {
        kind = "error";
        this.code = code;
    }

    @Override
    public void a() {
        kind = "notImplemented";
    }
}
