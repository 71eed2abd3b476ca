package com.example.new_make_money

import android.app.Activity
import com.dirichlet.ads.DirichletRewardedAds

/** The Dirichlet SDK's own consent store, in memory, so false at every process start. */
internal object BigMoneyDirichletRuntime {
    @Volatile
    private var privacyConsent = false

    fun setPrivacyConsent(agreed: Boolean) {
        privacyConsent = agreed
    }

    /** Without consent no ad is shown and no reward is reported. */
    fun showRewardedAd(activity: Activity, slotId: String, onClosed: (rewarded: Boolean) -> Unit) {
        if (!privacyConsent) {
            onClosed(false)
            return
        }
        DirichletRewardedAds.show(activity, slotId, onClosed)
    }
}
