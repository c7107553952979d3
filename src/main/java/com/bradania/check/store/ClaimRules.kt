package com.bradania.check.store

// Which purchases belong to this app and are allowed to grant anything.
object ClaimRules {

    /** The Play purchases that should be claimed now. `all` also retries products
     *  the store has marked acknowledged. `link` includes any Play Pro receipt,
     *  whatever account it was bought under. */
    fun toClaim(
        purchases: List<PlayPurchase>,
        accountId: String?,
        all: Boolean,
        link: Boolean = false,
        accepted: (PlayPurchase) -> Boolean = { false },
    ): List<PlayPurchase> = purchases.filter { p: PlayPurchase ->
        val purchase = p
        // Branch order matters: claimedProduct picks PLAY_PRO first, so a purchase listing both
        // IDs follows the Pro rules.
        when {
            // Pending or any other non-purchased state is never claimed, whatever `all` or `link`
            // say.
            purchase.state != PlayPurchaseState.PURCHASED -> false
            // The upgrade is claimed while unacknowledged, or always when retrying all.
            claimedProduct(purchase) == CheckProducts.PLAY_UPGRADE ->
                all || !purchase.acknowledged
            // Pro is claimed when linking, or when it was bought under this account.
            claimedProduct(purchase) == CheckProducts.PLAY_PRO -> link ||
                (accountId != null &&
                    purchase.obfuscatedAccountId == accountId &&
                    // An acknowledged, already accepted receipt is skipped unless retrying all.
                    !(!all && purchase.acknowledged && accepted(purchase)))
            else -> false
        }
    }

    /** Whether a verified, unacknowledged Pro receipt that the server has not
     *  accepted may be acknowledged here. */
    fun mayAcknowledgeHere(
        purchase: PlayPurchase,
        acceptedByServer: Boolean,
        verified: Boolean,
    ): Boolean =
        purchase.state == PlayPurchaseState.PURCHASED &&
            !purchase.acknowledged &&
            !acceptedByServer &&
            verified &&
            claimedProduct(purchase) == CheckProducts.PLAY_PRO

    /** Which product a purchase claims to grant, or null for anything that is
     *  not one of ours. */
    fun claimedProduct(purchase: PlayPurchase): String? =
        CheckProducts.PLAY_PRODUCTS.firstOrNull { it in purchase.products }

    /** Read a linking failure. */
    fun failureOf(error: Throwable): ClaimFailure =
        when {
            // Any error that is not a ServerError counts as passing and may be retried.
            error !is ServerError -> ClaimFailure.TRANSIENT
            // Checked before sessionEnded, so this code gets its own refusal even when the session
            // also ended.
            error.code == "upgrade_not_eligible" -> ClaimFailure.FAMILY_REFUSED
            error.sessionEnded -> ClaimFailure.NO_SESSION
            // An unconfirmed receipt is treated as worth retrying, not as a refusal.
            error.code == "receipt_not_owned" -> ClaimFailure.TRANSIENT
            // Only a ServerError matching none of the cases above becomes REFUSED.
            error.transient -> ClaimFailure.TRANSIENT
            else -> ClaimFailure.REFUSED
        }
}
