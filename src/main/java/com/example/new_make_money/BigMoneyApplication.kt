package com.example.new_make_money

import android.app.Application

class BigMoneyApplication : Application() {
    override fun onCreate() {
        super.onCreate()

        // Third-party SDKs start out without privacy consent.
        BigMoneyPrivacyConsentGate.update(false)

        // Both consent stores start at false on every process start.
        BigMoneyDirichletRuntime.setPrivacyConsent(false)
    }
}
