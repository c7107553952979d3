/*
 * Adapts a CheckStore to the PurchaseStore interface for desktop by merging the store's StateFlow
 * with a small local flow of UI-only phases into one PurchaseState. Every state change, from
 * either source, runs through merge, so the published state is always rebuilt from the latest
 * pair. Action methods mostly forward to the store; buy and restore also write to the local flow
 * before and after the store call, which is how a product in flight or a restore verdict appears
 * in the state.
 */
package com.bradania.check.desktop.store

import com.bradania.check.app.FamilyCode
import com.bradania.check.app.PurchaseActivity
import com.bradania.check.app.PurchaseChannel
import com.bradania.check.app.PurchaseState
import com.bradania.check.app.PurchaseStore
import com.bradania.check.app.RestoreOutcome
import com.bradania.check.store.BuyResult
import com.bradania.check.store.CheckStore
import com.bradania.check.store.FamilyCodeResult
import com.bradania.check.store.IssuedCode
import com.bradania.check.store.Offer
import com.bradania.check.store.ProSource
import com.bradania.check.store.RestoreResult
import com.bradania.check.store.StoreActivity
import com.bradania.check.store.StoreNotice
import com.bradania.check.store.StoreState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update

/**
 * The desktop app's [PurchaseStore], a thin adapter over [CheckStore]. Purely a shape
 * translation with no billing logic: map the store's state to a [PurchaseState], record
 * transient UI phases (a buy in flight, a restore verdict) on top of that state, and respond
 * to taps by calling the store and handing its outcome back.
 */
class DesktopPurchases(
    private val store: CheckStore,
    scope: CoroutineScope,
    private val locale: () -> String,
) : PurchaseStore {

    /** Moments the store itself has nothing to say about. */
    private data class Local(
        val restore: RestoreOutcome? = null,
        val buying: String? = null,
    )

    /**
     * Holds only what the store does not report; written by buy, restore and clearNotices.
     */
    private val local = MutableStateFlow(Local())

    /**
     * The initial value is computed synchronously from both current values, so state has a real
     * PurchaseState before combine first emits; Eagerly keeps it updating even with no collectors.
     */
    override val state: StateFlow<PurchaseState> = combine(store.state, local, ::merge)
        .stateIn(scope, SharingStarted.Eagerly, merge(store.state.value, local.value))

    private fun merge(s: StoreState, l: Local): PurchaseState = PurchaseState(
        channel = PurchaseChannel.DIRECT,
        isPro = s.isPro,
        // Pro set by hand (DEBUG source) does not count here.
        ownsPro = s.isPro && s.proSource != ProSource.DEBUG,
        prices = buildMap {
            /**
             * Offer.PRO is published as "com.bradania.check.pro" and PRO_FAMILY as
             * "com.bradania.check.upgrade"; buy maps these ids back, so both places must change
             * together. A missing price simply leaves that key out.
             */
            s.prices[Offer.PRO]?.let { put("com.bradania.check.pro", it) }
            s.prices[Offer.PRO_FAMILY]?.let { put("com.bradania.check.upgrade", it) }
        },
        offersFamilyPrice = s.offersFamilyPrice,
        offersCodeLine = s.offersCodeLine,
        false,
        activity = s.activity?.let { a ->
            when (a) {
                // Claiming is shown as buying. When no local product is recorded, for example a
                // buy the store started without going through buy here, the pro id is shown.
                StoreActivity.BUYING, StoreActivity.CLAIMING ->
                    PurchaseActivity.Buying(l.buying ?: "com.bradania.check.pro")
                StoreActivity.RESTORING -> PurchaseActivity.Restoring
                StoreActivity.AWAITING_PAYMENT -> PurchaseActivity.AwaitingPayment
            }
        },
        notice = s.notice?.let { noticeKey(it) },
        restoreOutcome = l.restore,
        signedInEmail = s.account?.email,
    )

    override suspend fun refreshOffers() = store.refreshOffers()

    override suspend fun buy(product: String): PurchaseStore.BuyStep {
        // Set before the suspending store call so the state names the product while the purchase
        // runs; it is cleared only after store.buy returns.
        local.update { it.copy(buying = product) }
        // Any id other than the upgrade id, including an unknown one, buys Offer.PRO.
        val offer = if (product == "com.bradania.check.upgrade") Offer.PRO_FAMILY else Offer.PRO
        val result = store.buy(offer)
        local.update { it.copy(buying = null) }
        // Only NEEDS_SIGN_IN asks for sign-in; every other BuyResult is reported as DONE.
        if (result == BuyResult.NEEDS_SIGN_IN) return PurchaseStore.BuyStep.SIGN_IN
        return PurchaseStore.BuyStep.DONE
    }

    override suspend fun restore() {
        // Clears the previous verdict first so an old outcome is not shown while this restore
        // runs.
        local.update { it.copy(restore = null) }
        val outcome = when (store.restore()) {
            RestoreResult.RESTORED -> RestoreOutcome.RESTORED
            RestoreResult.NOTHING_FOUND -> RestoreOutcome.NOTHING_TO_RESTORE
            RestoreResult.OFFLINE -> RestoreOutcome.OFFLINE
            RestoreResult.NEEDS_SIGN_IN -> RestoreOutcome.NEEDS_SIGN_IN
        }
        local.update { it.copy(restore = outcome) }
    }

    override suspend fun checkFamilyCode(typed: String): FamilyCode.Outcome =
        when (store.checkFamilyCode(typed)) {
            // The accepted outcome carries no extra details here, both fields are null.
            FamilyCodeResult.ACCEPTED -> FamilyCode.Outcome.Accepted(null, null)
            FamilyCodeResult.INVALID -> FamilyCode.Outcome.Rejected(FamilyCode.Rejection.INVALID)
            FamilyCodeResult.EXPIRED -> FamilyCode.Outcome.Rejected(FamilyCode.Rejection.EXPIRED)
            FamilyCodeResult.USED -> FamilyCode.Outcome.Rejected(FamilyCode.Rejection.USED)
            FamilyCodeResult.SAME_EDITION -> FamilyCode.Outcome.Rejected(FamilyCode.Rejection.SAME_EDITION)
            // Never claim the code was wrong when the server simply could not be reached.
            FamilyCodeResult.UNAVAILABLE -> FamilyCode.Outcome.Unavailable("unavailable")
        }

    override fun clearNotices() {
        store.clearNotice()
        // Resets both local fields at once, dropping a restore verdict and any product marked as
        // buying.
        local.update { Local() }
    }

    /**
     * Null when the store returns no result; otherwise the key the store suggests for display.
     */
    override suspend fun requestSignInCode(email: String): String? =
        store.requestSignInCode(email, locale())?.suggestedKey

    override suspend fun redeemSignInCode(email: String, code: String): String? =
        store.signIn(email, code)?.suggestedKey

    override suspend fun signOut() = store.signOut()

    override suspend fun deleteAccount(): Boolean = store.deleteAccount()

    override suspend fun checkPaymentNow() = store.checkPaymentNow()

    override fun stopWaiting() = store.stopWaiting()

    /**
     * Not part of PurchaseStore, so callers need a DesktopPurchases reference to reach it.
     */
    suspend fun issueFamilyCode(): IssuedCode? = store.issueFamilyCode()

    // ---- translation ---------------------------------------------------------

    companion object {
        // The notice already carries its string key.
        fun noticeKey(notice: StoreNotice): String = notice.suggestedKey
    }
}
