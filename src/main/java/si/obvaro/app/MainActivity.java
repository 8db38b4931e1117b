/*
 * Hosts the Flutter view and wires the native hosts around it: each host is built with this
 * activity, registers its channel when the engine is configured, and is then driven from the
 * lifecycle callbacks. Start-up installs the hosts, declares decoder capacity and hands the launch
 * extras and intent on, while later intents, results, trims and destruction are forwarded to the
 * matching hosts.
 */
package si.obvaro.app;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;

/** The app's one screen: the Flutter view, with every native host created, registered and installed. */
public final class MainActivity extends FlutterActivity {
    /** The application for which RproGenerationHost is installed: once per process. */
    private static Application generationInstalled;

    /**
     * Each host is built when the activity object is constructed, so all of them exist before the
     * engine calls configureFlutterEngine.
     */
    private final RproDisplayHost display = new RproDisplayHost(this);
    private final RproDiagnostics diagnostics = new RproDiagnostics(this);
    private final RproExportDestination exportDestination = new RproExportDestination(this);
    private final RproPackageDestination packageDestination = new RproPackageDestination(this);
    private final RproMediaPicker mediaPicker = new RproMediaPicker(this);
    private final RproAddonHost addons = new RproAddonHost(this);
    private final RproUpdateHost update = new RproUpdateHost(this);

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        display.register(flutterEngine);
        diagnostics.register(flutterEngine);
        exportDestination.register(flutterEngine);
        packageDestination.register(flutterEngine);
        mediaPicker.register(flutterEngine);
        addons.register(flutterEngine);
        update.register(flutterEngine);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        display.install();
        RproGalleryHost.INSTANCE.install(this);
        RproAgentHost.INSTANCE.install(this);
        // The static field outlives any one activity, so an activity recreated in the same process
        // does not install the generation host a second time.
        if (generationInstalled != getApplication()) {
            generationInstalled = getApplication();
            RproGenerationHost.INSTANCE.install(getApplication());
        }
        RproDecoderCapacity.INSTANCE.declare();
        RproGenerationHost.INSTANCE.askForNotifications(this);
        mediaPicker.setDebugMedia(getIntent().getStringExtra("debugMedia"));
        packageDestination.setDebugDestination(getIntent().getStringExtra("debugDestination"));
        // The launching intent goes to the add-on host here and onNewIntent does the same for
        // later ones, so files opened while the activity already runs also arrive.
        addons.take(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        addons.take(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // install is called from both onCreate and onResume, so it must cope with running
        // repeatedly on the same activity.
        display.install();
        update.onResumed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The media picker sees each result first and the package destination only if the picker
        // returned false; super gets the result only when neither claimed it, because && stops at
        // the first host that returns true.
        if (!mediaPicker.onActivityResult(requestCode, resultCode, data)
                && !packageDestination.onActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The gallery host sees every permission result, whatever its request code, before the
        // notification check below.
        RproGalleryHost.INSTANCE.onPermissionResult(requestCode);
        // With notifications allowed, asking again goes on to the background ask.
        if (requestCode == 7101 && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            RproGenerationHost.INSTANCE.askForNotifications(this);
        }
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        RproDisplayHost.Native.nativeTrimMemory(level);
    }

    @Override
    protected void onDestroy() {
        // Images are released before the native shutdown; the display tests see this release reach
        // native as a texture detach once the image thread has run.
        display.releaseImages();
        update.unregister();
        RproDisplayHost.Native.nativeShutdown();
        super.onDestroy();
    }
}
