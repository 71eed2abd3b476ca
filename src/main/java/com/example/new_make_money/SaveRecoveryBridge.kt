/*
 * Answers shareRecoveryData on the big_money/save_recovery channel. It packs a device code and the
 * seed map, both fetched from the providers at call time, into JSON text and offers it through the
 * system share chooser. dispose unhooks the channel, so later calls get notImplemented.
 */
package com.example.new_make_money

import android.app.Activity
import android.content.Intent
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.json.JSONObject

internal class SaveRecoveryBridge(
    private val activity: Activity,
    messenger: BinaryMessenger,
    private val deviceProvider: () -> String,
    private val seedProvider: () -> Map<String, String>,
) {
    private val channel = MethodChannel(messenger, "big_money/save_recovery")

    init {
        channel.setMethodCallHandler(::handle)
    }

    private fun handle(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "shareRecoveryData" -> {
                // Example text: {"deviceCode":"a1b2c3","seeds":{"coins":"10"}}.
                val text = JSONObject()
                    .put("deviceCode", deviceProvider())
                    .put("seeds", JSONObject(seedProvider()))
                    .toString()
                val send = Intent(Intent.ACTION_SEND)
                    .setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, text)
                try {
                    activity.startActivity(Intent.createChooser(send, null))
                    result.success(true)
                } catch (_: Exception) {
                    // A start that throws, such as when no activity handles the chooser, replies
                    // false instead of failing the call.
                    result.success(false)
                }
            }
            else -> result.notImplemented()
        }
    }

    /** After this the channel answers nothing more. */
    fun dispose() {
        channel.setMethodCallHandler(null)
    }
}
