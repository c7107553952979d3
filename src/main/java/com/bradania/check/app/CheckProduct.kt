package com.bradania.check.app

// Product ids, one place one spelling.
object CheckProduct {
    const val PRO = "com.bradania.check.pro"
    const val UPGRADE = "com.bradania.check.upgrade"

    // Direct prices.
    const val DIRECT_PRICE = "US$19.99"
    /**
     * Fixed text with the currency included; change prices here only.
     */
    const val DIRECT_FAMILY_PRICE = "US$9.99"
}
