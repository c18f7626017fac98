// Stand-in for Flutter's MethodCall: a method name and its arguments, a map as the codec makes it.
package io.flutter.plugin.common

class MethodCall(val method: String, private val arguments: Any?) {
    /**
     * A non-map argument gives null here, while Flutter's version throws ClassCastException.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}
