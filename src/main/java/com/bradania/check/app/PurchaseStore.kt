package com.bradania.check.app

import kotlinx.coroutines.flow.StateFlow

/**
 * The purchase surface shared by the store implementations.
 */
interface PurchaseStore {

    /**
     * Holds the one PurchaseState that every screen reads. A StateFlow always has a current value
     * and skips a value equal to the last one. PurchaseState is a data class, so publishing an
     * unchanged copy notifies no collector. New collectors get the latest state at once.
     */
    val state: StateFlow<PurchaseState>

    /** Refresh prices and re-sync the current entitlement. */
    suspend fun refreshOffers()

    /** Start the purchase flow for [product]. */
    suspend fun buy(product: String): BuyStep

    /** Restore a purchase made before. */
    suspend fun restore()

    /** Check a typed family code. */
    suspend fun checkFamilyCode(typed: String): FamilyCode.Outcome

    /** Drop shown notices. */
    fun clearNotices()

    /** Web build: mail a sign-in code to [email]; null when sent, else a message key.
     *  The default has no web account and answers with the "not yet" key. */
    suspend fun requestSignInCode(email: String): String? = "purchase.android.web_not_yet"

    /** Web build: redeem a sign-in code. The default answers with the
     *  "not yet" key. */
    suspend fun redeemSignInCode(email: String, code: String): String? = "purchase.android.web_not_yet"

    /** Web build: drop a linked web account on this device. No-op by default. */
    suspend fun signOut() {}

    /** Web build: erase the server-side web account; true on success.
     *  False by default. */
    suspend fun deleteAccount(): Boolean = false

    /** Link this install's Play purchase; null by default. */
    suspend fun linkPlayPurchase(): String? = null

    /** Re-check a pending payment now. No-op by default. */
    suspend fun checkPaymentNow() {}

    /** Stop waiting on a pending payment. No-op by default. */
    fun stopWaiting() {}

    /** What a purchase attempt leads to next. */
    enum class BuyStep { DONE, SIGN_IN }
}
