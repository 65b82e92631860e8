// Stand-in for the Flutter engine, which can't be had here: it carries method calls in-process,
// with no codec, between the channels of the Android side and the Dart side (the example and the
// tests), matched by channel name.
package io.flutter.plugin.common

class BinaryMessenger {
  private val handlers = HashMap<String, MethodChannel.MethodCallHandler>()
  private val dartListeners = HashMap<String, (MethodCall) -> Unit>()

  internal fun setHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
    if (handler == null) handlers.remove(channel) else handlers[channel] = handler
  }

  internal fun sendToDart(channel: String, call: MethodCall) {
    dartListeners[channel]?.invoke(call)
  }

  /** The Dart side calls a method; with no handler on that channel, it is not implemented. */
  fun sendFromDart(channel: String, call: MethodCall, result: MethodChannel.Result) {
    handlers[channel]?.onMethodCall(call, result) ?: result.notImplemented()
  }

  /** The Dart side listens for the calls that Android invokes on a channel. */
  fun listenOnDart(channel: String, listener: (MethodCall) -> Unit) {
    dartListeners[channel] = listener
  }
}
