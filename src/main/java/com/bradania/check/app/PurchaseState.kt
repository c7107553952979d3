package com.bradania.check.app

/**
 * Everything the purchase banner, the paywall and the account screen
 * need to know, held in one observable state.
 */
data class PurchaseState(
    /** Which store this build buys from. */
    val channel: PurchaseChannel,

    // -- Entitlement -------------------------------------------------

    /** Effective Pro. */
    val isPro: Boolean = false,
    /** This device owns a Pro purchase. */
    val ownsPro: Boolean = false,

    // -- Buying ------------------------------------------------------

    /** Price strings from the store, keyed by product. */
    val prices: Map<String, String> = emptyMap(),
    /** The family price is also offered. */
    val offersFamilyPrice: Boolean = false,
    /** The "I have my code" line is shown. */
    val offersCodeLine: Boolean = false,
    /** The store could not supply its products. */
    val productsUnavailable: Boolean = false,

    // -- Activity ----------------------------------------------------

    /** A purchase round-trip is in flight. */
    val activity: PurchaseActivity? = null,
    /** One-off message to surface. */
    val notice: String? = null,
    /** Last restore outcome, for the account screen. */
    val restoreOutcome: RestoreOutcome? = null,

    // -- Web sign-in -------------------------------------------------

    /** The signed-in web-account email, if any. */
    val signedInEmail: String? = null,
    /** A web payment is still settling. */
    val pendingPayment: Boolean = false,

    // -- Play purchase link ------------------------------------------

    /** Pro on this install comes from a Play purchase. */
    val proFromPlay: Boolean = false,
    /** This install carries a Play purchase that can be linked. */
    val linkablePlayPurchase: Boolean = false,
    /** The outcome of the last link attempt; null when there is nothing to show. */
    val linkMessage: String? = null,
) {
    /** The Play build offers linking its purchase: either a linkable Play
     *  purchase, or Play-granted Pro without a signed-in web account. */
    val offersLink: Boolean
        get() = channel == PurchaseChannel.PLAY &&
            (linkablePlayPurchase || (proFromPlay && signedInEmail == null))
}
