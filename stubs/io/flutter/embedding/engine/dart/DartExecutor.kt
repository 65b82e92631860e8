// Stand-in for the Flutter engine, which can't be had here: it only hands out the messenger.
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger

class DartExecutor {
  val binaryMessenger = BinaryMessenger()
}
