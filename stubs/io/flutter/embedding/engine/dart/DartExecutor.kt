// Stand-in for Flutter's DartExecutor: it only holds the messenger to the Dart side.
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger

/**
 * Built from nothing, while Flutter's needs a FlutterJNI and an AssetManager.
 */
class DartExecutor {
    val binaryMessenger = BinaryMessenger()
}
