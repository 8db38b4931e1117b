// Stand-in for the Flutter engine (FlutterEngine), written from its callers: its renderer, which
// is the texture registry, and its Dart executor, whose messenger the app's channels and the Dart
// side talk over.
package io.flutter.embedding.engine;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.renderer.FlutterRenderer;

public final class FlutterEngine {
    private final FlutterRenderer renderer = new FlutterRenderer();
    private final DartExecutor dartExecutor = new DartExecutor();

    public FlutterRenderer getRenderer() {
        return renderer;
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }
}
