// Stand-in for the Pangle ad SDK, an ad service not rebuilt here: it plays no ad and closes at once,
// on the main looper, with the reward earned.
package com.pangle.ads

import android.app.Activity
import android.os.Handler
import android.os.Looper

object PangleRewardedAds {
    fun show(activity: Activity, codeId: String, onClosed: (rewarded: Boolean) -> Unit) {
        Handler(Looper.getMainLooper()).post { onClosed(true) }
    }
}
