/*
 * Keeps each name's best score in SharedPreferences behind the big_money/ranking channel.
 * submitScore raises a name's stored score only when the new one is higher and replies with that
 * name's rank. getRanking returns the sorted table, cut to a limit when one is given. Both get
 * their ranks from ranking(), which is rebuilt from the stored entries on every call.
 */
package com.example.new_make_money

import android.content.Context
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

internal class BigMoneyRankingBridge(
    private val context: Context,
    messenger: BinaryMessenger
) {
    private val channel = MethodChannel(messenger, "big_money/ranking")
    // Each name is a key holding that name's best score.
    private val preferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)

    init {
        channel.setMethodCallHandler(::handle)
    }

    private fun handle(call: MethodCall, result: MethodChannel.Result) {
        val arguments = call.arguments as? Map<*, *> ?: emptyMap<Any?, Any?>()
        when (call.method) {
            "submitScore" -> {
                val name = arguments["name"] as? String
                // Any Number is widened to Long, so Int and Long scores compare alike.
                val score = (arguments["score"] as? Number)?.toLong()
                if (name.isNullOrBlank() || score == null) {
                    result.success(null)
                    return
                }
                // A lower score does not replace a higher one.
                if (score > preferences.getLong(name, Long.MIN_VALUE)) {
                    // apply() updates the in-memory preferences at once, so ranking() below
                    // already sees the new score.
                    preferences.edit().putLong(name, score).apply()
                }
                // Example: with Ann 900 and Bo 1500 stored, submitting Ann 500 keeps 900 and
                // replies 2.
                result.success(ranking().first { it["name"] == name }["rank"])
            }
            "getRanking" -> {
                val limit = (arguments["limit"] as? Number)?.toInt()
                val entries = ranking()
                // A negative limit gives an empty list.
                result.success(if (limit == null) entries else entries.take(limit.coerceAtLeast(0)))
            }
            else -> result.notImplemented()
        }
    }

    /** Best score first, ties by name; rank 1 is the best. */
    private fun ranking(): List<Map<String, Any>> {
        // Entries that are not Long are skipped; Al and Ann, both at 900, sort as Al then Ann.
        return preferences.all.mapNotNull { (name, score) -> (score as? Long)?.let { name to it } }
            .sortedWith(compareByDescending<Pair<String, Long>> { it.second }.thenBy { it.first })
            .mapIndexed { index, (name, score) -> mapOf("name" to name, "score" to score, "rank" to index + 1) }
    }

    private companion object {
        const val prefsName = "big_money_ranking"
    }
}
