// The start: runs the app under Robolectric as Android and Flutter do, and does the Dart side's part.
// mvn -q test -Dtest=StartApp -Dcalls=example/calls.txt
package com.example.new_make_money

import android.os.Looper
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * Runs under Robolectric, so MainActivity, its engine and the main looper run in the JVM; the
 * calls file is named by the calls system property.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun run() {
        // Writes a 0.1 s silent WAV file, with 800 unsigned 8-bit mono samples at 8000 Hz.
        writeSilentWav(File("target/tap.wav"))
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // setup() has already run FlutterActivity.onCreate, which sets flutterEngine, so the !!
        // holds here.
        val messenger = controller.get().flutterEngine!!.dartExecutor.binaryMessenger
        // One call a line: channel method {json arguments}
        for (line in File(System.getProperty("calls")).readLines().filter { it.isNotBlank() }) {
            // The limit of 3 keeps spaces inside the JSON: "big_money/state setState {"key":
            // "coins"}" splits into channel, method and the whole JSON text, and a two-word line
            // gets null arguments.
            val parts = line.trim().split(" ", limit = 3)
            // Turns the top-level JSON keys into a Map, the shape every bridge casts its arguments
            // to.
            val arguments = parts.getOrNull(2)?.let { json ->
                JSONObject(json).let { it.keys().asSequence().associateWith(it::get) }
            }
            println("${parts[0]} ${parts[1]} -> ${send(messenger, parts[0], parts[1], arguments)}")
        }
        controller.destroy()
    }

    /**
     * Builds the 44-byte RIFF/WAVE header in little-endian order: RIFF size 36 plus data, a
     * 16-byte PCM fmt chunk with 1 channel, 8000 Hz, 8000 bytes per second, 1-byte blocks and 8
     * bits per sample, then the data size.
     */
    private fun writeSilentWav(file: File) {
        val samples = 800
        val header = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(36 + samples).put("WAVEfmt ".toByteArray())
            .putInt(16).putShort(1).putShort(1).putInt(8000).putInt(8000).putShort(1).putShort(8)
            .put("data".toByteArray()).putInt(samples)
        // 8-bit WAV samples are unsigned, so 0x80 is the zero level and every sample is silence.
        file.writeBytes(header.array() + ByteArray(samples) { 0x80.toByte() })
    }
}

/** Sends one call as the Dart side does and runs the main looper until the reply comes. */
internal fun send(messenger: BinaryMessenger, channel: String, method: String, arguments: Any? = null): Any? {
    // This sentinel is compared by identity, so "no reply yet" stays distinct from a success(null)
    // reply.
    val pending = Any()
    var reply: Any? = pending
    messenger.send(channel, MethodCall(method, arguments), object : MethodChannel.Result {
        override fun success(result: Any?) {
            reply = result
        }

        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            // Errors and notImplemented become strings, so tests compare them like ordinary
            // replies.
            reply = "error $errorCode"
        }

        override fun notImplemented() {
            reply = "notImplemented"
        }
    })
    // Waits at most 10 s, and on timeout returns the sentinel object itself.
    val deadline = System.currentTimeMillis() + 10_000
    while (reply === pending && System.currentTimeMillis() < deadline) {
        Thread.sleep(5)
        // Idling runs tasks posted to the main looper, such as the ad SDKs' onClosed callbacks,
        // which is how a deferred reply arrives.
        shadowOf(Looper.getMainLooper()).idle()
    }
    return reply
}
