/*
 * Answers the big_money/pangle_ad channel by showing a Pangle rewarded ad once the code id, an
 * Activity context and the shared privacy consent gate all allow it, and replies false otherwise.
 * While the ad runs, the engine's lifecycle channel is told the app is inactive. When the ad
 * closes it is told the app is resumed, and then the reward result is sent back.
 */
package com.example.new_make_money

import android.app.Activity
import android.content.Context
import android.util.Log
import com.pangle.ads.PangleRewardedAds
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

internal class BigMoneyPangleAdBridge(
    private val context: Context,
    messenger: BinaryMessenger,
    private val flutterEngine: FlutterEngine
) {
    private val channel = MethodChannel(messenger, "big_money/pangle_ad")

    init {
        channel.setMethodCallHandler(::handle)
    }

    private fun handle(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "showRewardedAd" -> {
                val arguments = call.arguments as? Map<*, *> ?: emptyMap<Any?, Any?>()
                val codeId = arguments["codeId"] as? String
                val activity = context as? Activity
                // Argument checks come first, so a blank codeId is refused without consulting the
                // consent gate or touching the lifecycle.
                if (codeId.isNullOrBlank() || activity == null) {
                    result.success(false)
                    return
                }
                // Pangle is a third-party SDK: it waits for privacy consent.
                if (!BigMoneyPrivacyConsentGate.allowsThirdPartySdks()) {
                    Log.d("BigMoneyPrivacy", "Pangle rewarded ad skipped: privacy consent missing")
                    result.success(false)
                    return
                }
                // The game is told it is inactive while the ad covers it.
                flutterEngine.lifecycleChannel.appIsInactive()
                // Resumed is reported before the reply, so the game is active again when it learns
                // the reward.
                PangleRewardedAds.show(activity, codeId) { rewarded ->
                    flutterEngine.lifecycleChannel.appIsResumed()
                    result.success(rewarded)
                }
            }
            else -> result.notImplemented()
        }
    }
}
