package com.bradania.check.app

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * The purchase store of the demo path, which has no store behind it: it sells nothing, restores
 * nothing and redeems no code. Pro comes only from [startPro] (the non-release --pro flag), a
 * grant without a signed licence, so only where [allowUnsigned].
 */
class DemoPurchaseStore(
    channel: PurchaseChannel,
    allowUnsigned: Boolean,
    startPro: Boolean,
) : PurchaseStore {
    private val mutable = MutableStateFlow(PurchaseState(channel, isPro = startPro && allowUnsigned))
    override val state: StateFlow<PurchaseState> = mutable.asStateFlow()

    override suspend fun refreshOffers() {
        mutable.update { it.copy(productsUnavailable = true) }
    }

    override suspend fun buy(product: String): PurchaseStore.BuyStep {
        mutable.update { it.copy(notice = "purchase.error.store") }
        return PurchaseStore.BuyStep.DONE
    }

    override suspend fun restore() {
        mutable.update { it.copy(restoreOutcome = RestoreOutcome.NOTHING_TO_RESTORE) }
    }

    override suspend fun checkFamilyCode(typed: String): FamilyCode.Outcome =
        if (FamilyCode.canonical(typed) == null) FamilyCode.Outcome.Rejected(FamilyCode.Rejection.INVALID)
        else FamilyCode.Outcome.Unavailable("no store in the demo")

    override fun clearNotices() {
        mutable.update { it.copy(notice = null, linkMessage = null) }
    }
}
