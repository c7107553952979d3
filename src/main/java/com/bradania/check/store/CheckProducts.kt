package com.bradania.check.store

// What can be bought on Play, and the prices shown for the web.
//
// The product IDs identify existing purchases; renaming one would orphan them.
object CheckProducts {

    const val PACKAGE = "com.bradania.check"

    /** Check Pro. */
    const val PLAY_PRO = "com.bradania.check.pro"

    /** Check Pro as an upgrade; it unlocks exactly what Pro unlocks. */
    const val PLAY_UPGRADE = "com.bradania.check.upgrade"

    /**
     * Order matters: claimedProduct returns the first listed ID a purchase contains, so Pro
     * outranks the upgrade.
     */
    val PLAY_PRODUCTS = listOf(PLAY_PRO, PLAY_UPGRADE)

    // ------------------------------------------------------------ Web prices

    const val WEB_PRICE = "US$19.99"

    /** The price of the family offer. */
    const val WEB_FAMILY_PRICE = "US$9.99"
}
