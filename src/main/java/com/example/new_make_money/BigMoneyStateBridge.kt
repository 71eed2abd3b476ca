/*
 * Stores string game state in SharedPreferences under caller-given keys for the big_money/state
 * channel. setState writes or removes a key and getState reads it back. recoverySeeds exposes the
 * same stored strings for use outside the channel.
 */
package com.example.new_make_money

import android.content.Context
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

internal class BigMoneyStateBridge(
    private val context: Context,
    messenger: BinaryMessenger
) {
    private val channel = MethodChannel(messenger, "big_money/state")
    private val preferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)

    init {
        channel.setMethodCallHandler(::handle)
    }

    private fun handle(call: MethodCall, result: MethodChannel.Result) {
        val arguments = call.arguments as? Map<*, *> ?: emptyMap<Any?, Any?>()
        val key = arguments["key"] as? String
        when (call.method) {
            "setState" -> {
                if (key.isNullOrBlank()) {
                    result.success(false)
                    return
                }
                // A null value removes the key.
                val value = arguments["value"]?.toString()
                val editor = preferences.edit()
                if (value == null) editor.remove(key) else editor.putString(key, value)
                editor.apply()
                result.success(true)
            }
            "getState" -> {
                // A blank key and an absent key both reply null.
                result.success(if (key.isNullOrBlank()) null else preferences.getString(key, null))
            }
            else -> result.notImplemented()
        }
    }

    /** Every stored entry: what a lost save is seeded from again. */
    fun recoverySeeds(): Map<String, String> {
        // Non-string entries are left out; the share test expects a value set through setState to
        // appear under seeds.
        return preferences.all.mapNotNull { (key, value) -> (value as? String)?.let { key to it } }.toMap()
    }

    private companion object {
        const val prefsName = "big_money_game_state"
    }
}
