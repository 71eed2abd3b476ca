// Stand-in for Flutter's embedding, which no registry here serves: a call that the Dart side sends.
package io.flutter.plugin.common

class MethodCall(val method: String, val arguments: Any?)
