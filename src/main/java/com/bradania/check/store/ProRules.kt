package com.bradania.check.store

/** Decides whether Pro is unlocked, and from which source, given a licence and the Play purchases. */
object ProRules {
    /**
     * @param signatureOk whether a [PlayPurchase]'s signed receipt was verified. A purchase that
     *   fails this check grants nothing.
     */
    fun decide(
        route: PurchaseRoute.Route,
        debugUnlocked: Boolean,
        licence: LicenceVerifier.Verified?,
        play: List<PlayPurchase>,
        signatureOk: (PlayPurchase) -> Boolean = { _ -> true },
    ): ProDecision {
        // On the web route Play purchases are ignored; otherwise only purchases of our Play
        // products count.
        val held = when (route) {
            PurchaseRoute.Route.WEB -> emptyList()
            else -> play.filter { p -> p.products.any { it in CheckProducts.PLAY_PRODUCTS } }
        }
        // Pending or unverified purchases never grant Pro; pending ones are still reported through
        // anyPending below.
        val paid = held.filter { it.state == PlayPurchaseState.PURCHASED && signatureOk(it) }
        // The pro product grants Pro once paid, but the upgrade product only after it is
        // acknowledged.
        val playPro = paid.any { p ->
            "com.bradania.check.pro" in p.products ||
                ("com.bradania.check.upgrade" in p.products && p.acknowledged)
        }
        // A paid upgrade that is not yet acknowledged and not bundled with the pro product is
        // reported as waiting instead of granting Pro.
        val familyPending = paid.any { p ->
            "com.bradania.check.upgrade" in p.products && !p.acknowledged &&
                "com.bradania.check.pro" !in p.products
        }
        // An account licence wins over Play, and Play over the debug unlock.
        val source =
            when {
                licence != null -> ProSource.ACCOUNT
                playPro -> ProSource.PLAY
                debugUnlocked -> ProSource.DEBUG
                else -> null
            }
        // Checks held purchases, not paid ones, so a pending purchase still shows; always false on
        // the web route.
        val anyPending = held.any { it.state == PlayPurchaseState.PENDING }
        // Only reported while nothing else already grants Pro.
        val familyWaiting = familyPending && !playPro && licence == null
        return ProDecision(source != null, source, anyPending, familyWaiting)
    }
}
