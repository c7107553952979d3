package com.bradania.check.store

/**
 * The store screen's state.
 */
data class StoreState(
    /** The resolved purchase route. */
    val route: PurchaseRoute.Route,
    val isPro: Boolean = false,
    val proSource: ProSource? = null,
    /** Price strings, keyed by [Offer]. */
    val prices: Map<Offer, String> = emptyMap(),
    val offersFamilyPrice: Boolean = false,
    val offersCodeLine: Boolean = false,
    val familyVia: String? = null,
    /** In-flight store activity, or null. */
    val activity: StoreActivity? = null,
    /** True while a payment is pending. */
    val pendingPayment: Boolean = false,
    /** True while a family claim is pending. */
    val familyClaimPending: Boolean = false,
    /** True when an unclaimed purchase needs sign-in. */
    val unclaimedNeedsSignIn: Boolean = false,
    /** True when a Play purchase can be linked. */
    val linkablePlayPurchase: Boolean = false,
    /** The signed-in account, if any. */
    val account: SignedInAccount? = null,
    /** The offer to start once sign-in finishes, if any. */
    val buyAfterSignIn: Offer? = null,
    /** True when product details are unavailable. */
    val productsUnavailable: Boolean = false,
    /** The notice to show, if any. */
    val notice: StoreNotice? = null,
)
