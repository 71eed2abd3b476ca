// Stand-in for Flutter's embedding, which no registry here serves: the engine's messenger and the
// app lifecycle states told to the Dart side.
package io.flutter.embedding.engine

import io.flutter.plugin.common.BinaryMessenger

class FlutterEngine {
    val dartExecutor = DartExecutor()
    val lifecycleChannel = LifecycleChannel()

    class DartExecutor {
        val binaryMessenger = BinaryMessenger()
    }

    class LifecycleChannel {
        /** Every state told, in order. */
        val states = mutableListOf<String>()

        fun appIsInactive() {
            states.add("inactive")
        }

        fun appIsResumed() {
            states.add("resumed")
        }
    }
}
