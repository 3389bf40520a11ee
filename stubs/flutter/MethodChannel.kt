// Stand-in for Flutter's platform channels: calls are not encoded or sent to Dart, but kept by the
// messenger with their channel's name, so that what the app sends can be seen.
package io.flutter.plugin.common

/**
 * Unlike Flutter's MethodCall, equal by value, so assertEquals can compare calls.
 */
data class MethodCall(val method: String, val arguments: Any?)

class BinaryMessenger {
    val sent = mutableListOf<Pair<String, MethodCall>>()
}

class MethodChannel(private val messenger: BinaryMessenger?, private val name: String) {
    fun invokeMethod(method: String, arguments: Any?) {
        messenger?.sent?.add(name to MethodCall(method, arguments))
    }
}
