// Stand-in for Flutter's engine: no Dart runs; its messenger keeps what is sent to the Dart side.
package io.flutter.embedding.engine

import io.flutter.plugin.common.BinaryMessenger

/**
 * Flutter's FlutterEngine constructor takes a Context; this one needs none.
 */
class FlutterEngine {
    val dartExecutor = DartExecutor()
}

class DartExecutor {
    val binaryMessenger = BinaryMessenger()
}
