// Stand-in for the Flutter engine, which can't be had here: a method name and its arguments, as
// sent, with no codec.
package io.flutter.plugin.common

class MethodCall(val method: String, val arguments: Any?) {

  @Suppress("UNCHECKED_CAST")
  fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}
