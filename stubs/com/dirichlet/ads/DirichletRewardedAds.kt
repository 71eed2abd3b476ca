// Stand-in for the Dirichlet ad SDK, an ad service not rebuilt here: it plays no ad and closes at once,
// on the main looper, with the reward earned.
package com.dirichlet.ads

import android.app.Activity
import android.os.Handler
import android.os.Looper

object DirichletRewardedAds {
    fun show(activity: Activity, slotId: String, onClosed: (rewarded: Boolean) -> Unit) {
        Handler(Looper.getMainLooper()).post { onClosed(true) }
    }
}
