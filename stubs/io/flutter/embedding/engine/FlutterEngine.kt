// Stand-in for Flutter's engine, a host program that is not served here: no Dart runs, and calls
// from the Dart side are sent through dartExecutor.binaryMessenger.
package io.flutter.embedding.engine

import io.flutter.embedding.engine.dart.DartExecutor

/**
 * Takes no Context, while Flutter's FlutterEngine constructors all require one.
 */
class FlutterEngine {
    val dartExecutor = DartExecutor()
}
