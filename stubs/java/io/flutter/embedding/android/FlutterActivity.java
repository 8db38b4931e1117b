// Stand-in for the Flutter engine's FlutterActivity, written from its callers: it makes the
// engine, lets the subclass configure it, shows the engine's view and tells the renderer of trims
// and resumes.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {
    private FlutterEngine engine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        engine = new FlutterEngine();
        configureFlutterEngine(engine);
        setContentView(new FrameLayout(this));
    }

    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }

    public FlutterEngine getFlutterEngine() {
        return engine;
    }

    @Override
    protected void onResume() {
        super.onResume();
        engine.getRenderer().onResume();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        engine.getRenderer().onTrimMemory(level);
    }
}
