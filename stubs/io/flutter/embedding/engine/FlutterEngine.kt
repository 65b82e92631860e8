// Stand-in for the Flutter engine, which can't be had here: it only holds the DartExecutor.
package io.flutter.embedding.engine

import io.flutter.embedding.engine.dart.DartExecutor

class FlutterEngine {
  val dartExecutor = DartExecutor()
}
