// The start's driver, a stand-in for what does not run here: it plays the Flutter engine's Dart
// side, the native engine's calls into Java, the system and the person, on the Robolectric device
// that runs the app. It reads lines from standard input (see README.md) and prints what comes back.
package si.obvaro.dev;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ClipData;
import android.content.Intent;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.util.Log;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import io.flutter.plugin.common.MethodChannel.Result;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import si.obvaro.app.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class Device {
    public static void main(String[] args) throws Exception {
        // The device's locale comes from DEVICE_LOCALE, as Robolectric qualifiers, before the app is made.
        String locale = System.getenv("DEVICE_LOCALE");
        if (locale != null && !locale.isEmpty()) {
            Field global = Class.forName("org.robolectric.RobolectricTestRunner$DeprecatedTestRunnerDefaultConfigProvider")
                .getDeclaredField("globalConfig");
            global.setAccessible(true);
            global.set(null, new Config.Builder().setQualifiers(locale).build());
        }
        org.junit.runner.Result result = new JUnitCore().run(Device.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private final android.app.Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private final Map<Integer, Notification> shown = new HashMap<>();
    private ActivityController<MainActivity> controller;
    private ShadowActivity.PermissionsRequest asked;
    /** The last permission request already said, so that each is said once. */
    private ShadowActivity.PermissionsRequest said;
    private Intent incoming;
    private boolean away;
    private Surface surface;
    private int startId;

    @Test
    public void run() throws Exception {
        // Descriptors handed to the Dart side are its to close; the leak warnings would only be noise.
        dalvik.system.CloseGuard.setEnabled(false);
        // The app's own log lines (its tags, not the framework's): those of its start, then each as it is written.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) log(item.type, item.tag, item.msg);
        ShadowLog.stream = new java.io.PrintStream(new java.io.ByteArrayOutputStream() {
            @Override
            public synchronized void write(int b) {
                if (b != '\n') {
                    super.write(b);
                    return;
                }
                String text = toString(StandardCharsets.UTF_8);
                reset();
                if (app(text.replaceFirst("^./", ""))) say(text);
            }

            @Override
            public synchronized void write(byte[] bytes, int offset, int length) {
                for (int i = offset; i < offset + length; i++) write(bytes[i]);
            }
        }, true);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String raw; (raw = in.readLine()) != null; ) {
            String line = raw.replaceAll("(^|\\s)#.*$", "").trim();
            if (line.isEmpty()) continue;
            try {
                handle(line);
            } catch (Exception error) {
                say("failed " + line + ": " + error);
            }
            settle();
        }
        if (controller != null) {
            if (!away) leave();
            controller.destroy();
            settle();
        }
    }

    private void handle(String line) throws Exception {
        String[] w = line.split("\\s+");
        switch (w[0]) {
            case "codec":
                codec(w);
                break;
            case "exit": {
                int reason = w[1].matches("\\d+") ? Integer.parseInt(w[1])
                    : ApplicationExitInfo.class.getField("REASON_" + w[1]).getInt(null);
                String description = w.length > 3 ? line.split("\\s+", 4)[3] : null;
                ShadowActivityManager manager = shadowOf((ActivityManager) app.getSystemService(ActivityManager.class));
                manager.addApplicationExitInfo(ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder()
                    .setProcessName(app.getPackageName()).setReason(reason)
                    .setTimestamp(Long.parseLong(w[2])).setDescription(description).build());
                break;
            }
            case "debuggable":
                // A device takes FLAG_DEBUGGABLE from the installed manifest and never changes it
                // while the app runs. Here it is switched on in the live ApplicationInfo, so only
                // checks made after this line see a debuggable build.
                app.getApplicationInfo().flags |= android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE;
                break;
            case "file": {
                String text = w.length > 2 ? line.split("\\s+", 3)[2] : "";
                Files.write(new File(app.getFilesDir(), w[1]).toPath(), text.getBytes(StandardCharsets.UTF_8));
                break;
            }
            case "start": {
                Intent launch = incoming != null ? incoming : new Intent(Intent.ACTION_MAIN);
                launch.setClass(app, MainActivity.class);
                for (int i = 1; i < w.length; i++) {
                    int eq = w[i].indexOf('=');
                    launch.putExtra(w[i].substring(0, eq), w[i].substring(eq + 1));
                }
                controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
                MainActivity activity = controller.get();
                activity.getFlutterEngine().getDartExecutor().getBinaryMessenger().dart = (channel, method, arguments, reply) ->
                    say("dart " + channel + " " + method + " " + json(arguments));
                surfaces(true);
                break;
            }
            case "call": {
                Object arguments = w.length > 3 ? plain(new JSONTokener(line.split("\\s+", 4)[3]).nextValue()) : null;
                controller.get().getFlutterEngine().getDartExecutor().getBinaryMessenger().call(w[1], w[2], arguments, reply(w[1], w[2]));
                break;
            }
            case "native": {
                // Arguments with spaces come in double quotes.
                List<String> words = new ArrayList<>();
                java.util.regex.Matcher word = java.util.regex.Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher(line);
                while (word.find()) words.add(word.group(1) != null ? word.group(1) : word.group(2));
                say("native-result " + text(callNative(words.toArray(new String[0]))));
                break;
            }
            case "write": {
                FileDescriptor fd = detached(Integer.parseInt(w[1]));
                try (FileOutputStream out = new FileOutputStream(fd)) {
                    out.write(Files.readAllBytes(new File(w[2]).toPath()));
                }
                forget(fd);
                break;
            }
            case "read": {
                FileDescriptor fd = detached(Integer.parseInt(w[1]));
                try (FileInputStream input = new FileInputStream(fd)) {
                    say("read " + w[1] + " " + digest(input.readAllBytes()));
                }
                forget(fd);
                break;
            }
            case "save":
                try (InputStream input = app.getContentResolver().openInputStream(Uri.parse(w[1]))) {
                    byte[] bytes = input.readAllBytes();
                    Files.write(new File(w[2]).toPath(), bytes);
                    say("saved " + w[1] + " " + digest(bytes));
                }
                break;
            case "intent": {
                Intent intent = new Intent(w[1]);
                Uri uri = Uri.parse(w[2]);
                String type = w.length > 3 ? w[3] : null;
                if (Intent.ACTION_SEND.equals(w[1])) intent.putExtra(Intent.EXTRA_STREAM, uri).setType(type);
                else intent.setDataAndType(uri, type);
                if (controller == null) incoming = intent;
                else deliver(intent.setClass(app, MainActivity.class));
                break;
            }
            case "result": {
                Intent data = null;
                boolean ok = w[2].equals("ok");
                if (ok && w.length == 4) data = new Intent().setData(Uri.parse(w[3]));
                if (ok && w.length > 4) {
                    ClipData clip = ClipData.newRawUri(null, Uri.parse(w[3]));
                    for (int i = 4; i < w.length; i++) clip.addItem(new ClipData.Item(Uri.parse(w[i])));
                    data = new Intent();
                    data.setClipData(clip);
                }
                // The result goes straight to onActivityResult with the given request code,
                // without checking that a start with that code is waiting. On a device, only a
                // started request gets a result.
                shadowOf(controller.get()).callOnActivityResult(Integer.parseInt(w[1]), ok ? -1 : 0, data);
                break;
            }
            case "grant":
            case "deny":
                answer(w[0].equals("grant"), Arrays.copyOfRange(w, 1, w.length));
                break;
            case "tap":
                tap(Integer.parseInt(w[1]), w.length > 2 ? line.split("\\s+", 3)[2] : null);
                break;
            case "leave":
                leave();
                break;
            case "back":
                back();
                break;
            case "screen":
                screen();
                break;
            case "trim":
                controller.get().onTrimMemory(Integer.parseInt(w[1]));
                break;
            default:
                say("unknown " + w[0]);
        }
    }

    /** The device has this codec: the words of a codec line. */
    public static void codec(String... w) {
        // Unlike a real codec list, every codec made here claims sizes from 16x16 to 3840x2160,
        // 16x16 blocks and no colour formats. It gets one profile level: AVC High at 5.2 for
        // video/avc, and HEVC Main at Main tier 6.2 for any other type. Only the name, hardware
        // flag, encoder flag, instance count and frame rate come from the line. For example, a
        // rate of 60 gives 32400 * 60 = 1944000 blocks per second.
        List<MediaCodecInfo.CodecCapabilities> caps = new ArrayList<>();
        for (String mime : w[2].split(",")) {
            MediaFormat format = MediaFormat.createVideoFormat(mime, 3840, 2160);
            format.setString("size-range", "16x16-3840x2160");
            format.setString("block-size", "16x16");
            format.setString("block-count-range", "1-32400");
            format.setString("blocks-per-second-range", "1-" + 32400 * Integer.parseInt(w[6]));
            format.setString("frame-rate-range", "1-" + w[6]);
            MediaCodecInfo.CodecProfileLevel level = new MediaCodecInfo.CodecProfileLevel();
            level.profile = mime.equals("video/avc") ? MediaCodecInfo.CodecProfileLevel.AVCProfileHigh : MediaCodecInfo.CodecProfileLevel.HEVCProfileMain;
            level.level = mime.equals("video/avc") ? MediaCodecInfo.CodecProfileLevel.AVCLevel52 : MediaCodecInfo.CodecProfileLevel.HEVCMainTierLevel62;
            MediaCodecInfo.CodecCapabilities cap = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format)
                .setIsEncoder(w[4].equals("encoder")).setProfileLevels(new MediaCodecInfo.CodecProfileLevel[] {level})
                .setColorFormats(new int[0]).build();
            // Robolectric's builder fixes these two: the device's own figures replace them.
            ReflectionHelpers.setField(cap, "mVideoCaps", MediaCodecInfo.VideoCapabilities.create(format, cap));
            ReflectionHelpers.setField(cap, "mMaxSupportedInstances", Integer.parseInt(w[5]));
            caps.add(cap);
        }
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(w[1])
            .setIsEncoder(w[4].equals("encoder")).setIsHardwareAccelerated(w[3].equals("hw"))
            .setIsSoftwareOnly(!w[3].equals("hw")).setCapabilities(caps.toArray(new MediaCodecInfo.CodecCapabilities[0])).build());
    }

    private Object callNative(String[] w) throws Exception {
        String[] name = w[1].split("\\.");
        Class<?> host = Class.forName("si.obvaro.app." + name[0]);
        for (Method method : host.getMethods()) {
            if (!method.getName().equals(name[1]) || method.getParameterCount() != w.length - 2) continue;
            Class<?>[] types = method.getParameterTypes();
            Object[] args = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                String value = w[i + 2];
                args[i] = types[i] == int.class ? Integer.valueOf(value) : types[i] == long.class ? Long.valueOf(value)
                    : types[i] == boolean.class ? Boolean.valueOf(value) : value;
            }
            Object target = java.lang.reflect.Modifier.isStatic(method.getModifiers()) ? null : host.getField("INSTANCE").get(null);
            return method.invoke(target, args);
        }
        throw new NoSuchMethodException(w[1]);
    }

    private void answer(boolean grant, String[] permissions) {
        // Unlike the system dialog, where each requested permission is answered, the grant or deny
        // applies app-wide to the named permissions only. The results sent back are then read from
        // the app's state for every requested permission, so one not named in the line answers as
        // it already stood.
        if (grant) shadowOf(app).grantPermissions(permissions);
        else shadowOf(app).denyPermissions(permissions);
        if (asked == null) return;
        ShadowActivity.PermissionsRequest request = asked;
        asked = null;
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) results[i] = app.checkSelfPermission(request.requestedPermissions[i]);
        // The person's answer ends the request, as the system clears this before the activity hears it.
        ReflectionHelpers.setField(controller.get(), "mHasCurrentPermissionsRequest", false);
        controller.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    private void tap(int id, String title) throws Exception {
        Notification notification = shown.get(id);
        if (notification == null) {
            say("no notification " + id);
            return;
        }
        PendingIntent target = notification.contentIntent;
        if (title != null) {
            target = null;
            for (Notification.Action action : notification.actions == null ? new Notification.Action[0] : notification.actions) {
                if (title.contentEquals(action.title)) target = action.actionIntent;
            }
        }
        if (target == null) {
            say("nothing to tap on " + id);
            return;
        }
        if (title == null && (notification.flags & Notification.FLAG_AUTO_CANCEL) != 0) {
            app.getSystemService(NotificationManager.class).cancel(id);
        }
        target.send();
    }

    /** An intent for MainActivity reaches the open activity (it is singleTop), which comes back if it was left. */
    private void deliver(Intent intent) {
        controller.newIntent(intent);
        if (away) back();
    }

    private void leave() {
        controller.pause().stop();
        surfaces(false);
        away = true;
    }

    private void back() {
        controller.restart().resume();
        surfaces(true);
        away = false;
    }

    /** The system gives the window's SurfaceViews a surface while the app is in view, and takes it back. */
    private void surfaces(boolean created) {
        // Only surfaceCreated and surfaceDestroyed are called here. A device also calls
        // surfaceChanged at least once after surfaceCreated, so no callback hears a size. Every
        // holder method except getSurface goes to Robolectric's fake holder.
        for (SurfaceView view : surfaces(controller.get().getWindow().getDecorView())) {
            ShadowSurfaceView.FakeSurfaceHolder fake = shadowOf(view).getFakeSurfaceHolder();
            if (created) surface = new Surface(new SurfaceTexture(false));
            SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(),
                new Class<?>[] {SurfaceHolder.class},
                (proxy, method, args) -> method.getName().equals("getSurface") ? surface : method.invoke(fake, args));
            for (SurfaceHolder.Callback callback : fake.getCallbacks()) {
                if (created) callback.surfaceCreated(holder);
                else callback.surfaceDestroyed(holder);
            }
            if (!created) surface.release();
        }
    }

    /** Lets the main looper, the app's threads and the services run until nothing is left to do. */
    private void settle() throws Exception {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // On a device the app's threads run alongside the main thread, but here work takes turns.
        // Main tasks run one by one, then the other loopers, then a join of up to 30 seconds on
        // each live thread named Thread-. This repeats until a round finds nothing to do or 100
        // rounds pass.
        for (int round = 0; round < 100; round++) {
            boolean busy = system();
            // One task at a time, so that what the system does is said in the order the app asked for it.
            while (!main.isIdle()) {
                main.runOneTask();
                system();
                busy = true;
            }
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive() && !shadowOf(looper).isIdle()) {
                    shadowOf(looper).idle();
                    busy = true;
                }
            }
            // The app's own unnamed threads (the share thread), which end when their work is done.
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (thread.getName().startsWith("Thread-") && !(thread instanceof android.os.HandlerThread) && thread.isAlive()) {
                    thread.join(30000);
                    busy = true;
                }
            }
            if (!busy) break;
        }
    }

    /** What the system does after the app asked: activities, permission requests, services, notifications. */
    private boolean system() throws Exception {
        boolean busy = false;
        Intent started;
        // An activity the app starts is only printed, never launched, unlike on a device. The
        // exception is one aimed at MainActivity, which is delivered to the open activity.
        // Permission-request starts are skipped because the request is read below and answered by
        // a grant or deny line.
        while ((started = shadowOf(app).getNextStartedActivity()) != null) {
            busy = true;
            if (started.getAction() != null && started.getAction().endsWith("REQUEST_PERMISSIONS")) continue;
            say("activity " + describe(started));
            if (controller != null && started.getComponent() != null
                    && started.getComponent().getClassName().equals(MainActivity.class.getName())) {
                deliver(started);
            }
        }
        if (controller != null) {
            while (shadowOf(controller.get()).getNextStartedActivityForResult() != null) {
                // Already said above: the same start is listed once for results too.
            }
            ShadowActivity.PermissionsRequest request = shadowOf(controller.get()).getLastRequestedPermission();
            if (request != null && request != said) {
                said = request;
                asked = request;
                say("permissions " + request.requestCode + " " + String.join(" ", request.requestedPermissions));
            }
        }
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            busy = true;
            Class<? extends Service> type = Class.forName(started.getComponent().getClassName()).asSubclass(Service.class);
            say("service start " + type.getSimpleName() + (started.getAction() != null ? " " + started.getAction() : ""));
            ServiceController<? extends Service> service = services.get(type);
            if (service == null) {
                service = Robolectric.buildService(type, started).create();
                services.put(type, service);
            }
            service.withIntent(started).startCommand(0, ++startId);
        }
        Intent stopped;
        while ((stopped = shadowOf(app).getNextStoppedService()) != null) {
            busy = true;
            Class<?> type = Class.forName(stopped.getComponent().getClassName());
            ServiceController<? extends Service> service = services.remove(type);
            say("service stop " + type.getSimpleName());
            if (service != null) {
                service.destroy();
                if (shadowOf(service.get()).getLastForegroundNotification() != null) {
                    app.getSystemService(NotificationManager.class).cancel(shadowOf(service.get()).getLastForegroundNotificationId());
                }
            }
        }
        Map<Integer, Notification> now = new HashMap<>();
        for (StatusBarNotification posted : app.getSystemService(NotificationManager.class).getActiveNotifications()) {
            now.put(posted.getId(), posted.getNotification());
        }
        for (Map.Entry<Integer, Notification> entry : now.entrySet()) {
            if (shown.get(entry.getKey()) != entry.getValue()) {
                Notification n = entry.getValue();
                StringBuilder text = new StringBuilder("notification " + entry.getKey() + " "
                    + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
                if (n.actions != null) for (Notification.Action action : n.actions) text.append(" [").append(action.title).append(']');
                say(text.toString());
            }
        }
        for (Integer id : shown.keySet()) if (!now.containsKey(id)) say("notification " + id + " gone");
        shown.clear();
        shown.putAll(now);
        return busy;
    }

    private static boolean app(String tag) {
        return tag.startsWith("rpro") || tag.startsWith("RproAddonHost");
    }

    private static void log(int priority, String tag, String message) {
        if (app(tag)) say("VDIWEA".charAt(priority - Log.VERBOSE) + "/" + tag + ": " + message);
    }

    private void screen() {
        ViewGroup root = controller.get().findViewById(android.R.id.content);
        View top = root.getRootView();
        top.measure(View.MeasureSpec.makeMeasureSpec(top.getWidth(), View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(top.getHeight(), View.MeasureSpec.EXACTLY));
        top.layout(top.getLeft(), top.getTop(), top.getRight(), top.getBottom());
        for (int i = 0; i < root.getChildCount(); i++) {
            View view = root.getChildAt(i);
            say("view " + i + " " + view.getClass().getSimpleName() + " x=" + view.getLeft() + " y=" + view.getTop()
                + " " + view.getWidth() + "x" + view.getHeight() + " "
                + (view.getVisibility() == View.VISIBLE ? "visible" : view.getVisibility() == View.INVISIBLE ? "invisible" : "gone"));
        }
    }

    private static List<SurfaceView> surfaces(View view) {
        List<SurfaceView> found = new ArrayList<>();
        if (view instanceof SurfaceView) found.add((SurfaceView) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) found.addAll(surfaces(((ViewGroup) view).getChildAt(i)));
        }
        return found;
    }

    private static String describe(Intent intent) {
        StringBuilder text = new StringBuilder();
        if (Intent.ACTION_CHOOSER.equals(intent.getAction())) {
            text.append("chooser ");
            intent = intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        }
        text.append(intent.getAction() != null ? intent.getAction() : intent.getComponent().getShortClassName());
        if (intent.getType() != null) text.append(' ').append(intent.getType());
        if (intent.getData() != null) text.append(' ').append(intent.getData());
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : new TreeSet<>(extras.keySet())) {
                Object value = extras.get(key);
                text.append(' ').append(key).append('=')
                    .append(value instanceof String[] ? Arrays.toString((String[]) value) : String.valueOf(value));
            }
        }
        return text.toString();
    }

    private static FileDescriptor detached(int number) throws Exception {
        synchronized (ShadowDetach.DETACHED) {
            for (FileDescriptor fd : ShadowDetach.DETACHED) if (number(fd) == number) return fd;
        }
        throw new IllegalArgumentException("no descriptor " + number + " was handed out");
    }

    private static void forget(FileDescriptor fd) {
        synchronized (ShadowDetach.DETACHED) {
            ShadowDetach.DETACHED.remove(fd);
        }
    }

    private static int number(FileDescriptor fd) throws Exception {
        Field field = FileDescriptor.class.getDeclaredField("fd");
        field.setAccessible(true);
        return field.getInt(fd);
    }

    private static Result reply(String channel, String method) {
        String head = "reply " + channel + " " + method + " ";
        return new Result() {
            @Override
            public void c(Object value) {
                say(head + "ok " + json(value));
            }

            @Override
            public void b(String code, String message, Object details) {
                say(head + "error " + code + " " + message);
            }

            @Override
            public void a() {
                say(head + "notImplemented");
            }
        };
    }

    private static String text(Object value) {
        if (!(value instanceof byte[])) return String.valueOf(value);
        byte[] bytes = (byte[]) value;
        return "bytes " + bytes.length + " " + hex(bytes, 8);
    }

    private static String digest(byte[] bytes) throws Exception {
        return bytes.length + " " + hex(MessageDigest.getInstance("SHA-256").digest(bytes), 32);
    }

    private static String hex(byte[] bytes, int most) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < Math.min(most, bytes.length); i++) text.append(String.format("%02x", bytes[i]));
        return text.toString();
    }

    private static String json(Object value) {
        if (value == null) return "null";
        if (value instanceof String) return JSONObject.quote((String) value);
        return String.valueOf(JSONObject.wrap(value));
    }

    private static Object plain(Object value) throws Exception {
        if (value == JSONObject.NULL) return null;
        if (value instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) value).length(); i++) list.add(plain(((JSONArray) value).get(i)));
            return list;
        }
        if (value instanceof JSONObject) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Iterator<String> keys = ((JSONObject) value).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, plain(((JSONObject) value).get(key)));
            }
            return map;
        }
        return value;
    }

    private static synchronized void say(String line) {
        System.out.println(line);
        System.out.flush();
    }
}
