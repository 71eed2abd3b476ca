package com.example.new_make_money

/**
 * The user's privacy consent, held in memory only, so it is false again at every process start.
 */
internal object BigMoneyPrivacyConsentGate {
    @Volatile
    private var agreed = false

    fun update(agreed: Boolean) {
        this.agreed = agreed
    }

    fun allowsAndroidIdAccess(): Boolean = agreed

    fun allowsThirdPartySdks(): Boolean = agreed
}
