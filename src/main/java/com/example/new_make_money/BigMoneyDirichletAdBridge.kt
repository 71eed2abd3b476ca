/*
 * Answers the big_money/dirichlet_ad channel: setPrivacyConsent stores a flag in
 * BigMoneyDirichletRuntime, and showRewardedAd hands an Activity and a slot id to that runtime,
 * which refuses without the flag. This consent is kept apart from BigMoneyPrivacyConsentGate, so
 * each must be set for its own ads.
 */
package com.example.new_make_money

import android.app.Activity
import android.content.Context
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

internal class BigMoneyDirichletAdBridge(
    private val context: Context,
    messenger: BinaryMessenger
) {
    private val channel = MethodChannel(messenger, "big_money/dirichlet_ad")

    init {
        channel.setMethodCallHandler(::handle)
    }

    private fun handle(call: MethodCall, result: MethodChannel.Result) {
        // Non-map arguments act as an empty map, so every lookup below yields null.
        val arguments = call.arguments as? Map<*, *> ?: emptyMap<Any?, Any?>()
        when (call.method) {
            "setPrivacyConsent" -> {
                // Consent is set only by a literal true.
                BigMoneyDirichletRuntime.setPrivacyConsent(arguments["agreed"] == true)
                result.success(null)
            }
            "showRewardedAd" -> {
                val slotId = arguments["slotId"] as? String
                val activity = context as? Activity
                if (slotId.isNullOrBlank() || activity == null) {
                    result.success(false)
                    return
                }
                // The reply waits until the ad closes and carries whether a reward was earned.
                BigMoneyDirichletRuntime.showRewardedAd(activity, slotId) { rewarded ->
                    result.success(rewarded)
                }
            }
            else -> result.notImplemented()
        }
    }
}
