// Stand-in for the Flutter engine's FlutterActivity, written from its callers: it makes the
// engine, lets the subclass configure it, shows the engine's view and tells the renderer of trims
// and resumes.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

import io.flutter.embedding.engine.renderer.e;

import unnamed.di;

public class FlutterActivity extends Activity {
    private di engine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        engine = new di();
        configureFlutterEngine(engine);
        setContentView(new FrameLayout(this));
    }

    public void configureFlutterEngine(di flutterEngine) {
    }

    public di getFlutterEngine() {
        return engine;
    }

    @Override
    protected void onResume() {
        super.onResume();
        ((e) engine.b).onResume();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        ((e) engine.b).onTrimMemory(level);
    }
}
