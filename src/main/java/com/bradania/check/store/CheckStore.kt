package com.bradania.check.store

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

// What the app knows about the store, and the only things it may do.

interface CheckStore {
    /**
     * Always holds a value, so a new collector gets the latest store state at once.
     */
    val state: StateFlow<StoreState>

    /** Whether Pro is unlocked, without reaching into the store's state. */
    val isPro: Flow<Boolean>

    /** Start listening to the store. */
    fun start()

    /** Finish work a payment left behind when the app comes back. */
    suspend fun resumed()

    /** Refresh the price list and anything pending. */
    suspend fun refreshOffers()

    /**
     * Outcomes like PENDING or NEEDS_SIGN_IN come back as values distinct from FAILED, each
     * needing its own handling.
     */
    suspend fun buy(offer: Offer): BuyResult
    /** Get a signed-in account onto a Play purchase. */
    suspend fun linkPlayPurchase(): LinkResult
    suspend fun restore(): RestoreResult
    suspend fun checkFamilyCode(typed: String): FamilyCodeResult

    /** Check the payment once, right now. */
    suspend fun checkPaymentNow()

    /** Stop watching, because the paywall closed. */
    fun stopWaiting()
    fun clearNotice()

    // -------------------------------------------------------------- Account

    /** Send a sign-in code to `email`, or report why not; null when it was sent. */
    suspend fun requestSignInCode(email: String, locale: String): SignInProblem?

    /** Exchange an emailed sign-in code for a session, or report why not; null when signed in. */
    suspend fun signIn(email: String, code: String): SignInProblem?
    suspend fun signOut()
    suspend fun deleteAccount(): Boolean
    /**
     * May return null, so callers must handle having no code to show.
     */
    suspend fun issueFamilyCode(): IssuedCode?
}
