package com.bradania.check.ownkey

/**
 * Local spending cap: costs are reserved before a call and settled with the
 * actual amount afterwards.
 */
class OwnKeyBudget(val cap: Double) {
    private var spent = 0.0
    private var reserved = 0.0

    /**
     * Reserves [usd] if it fits under the cap together with what is already
     * spent and reserved.
     */
    @Synchronized
    fun reserve(usd: Double): Boolean {
        // Reaching the cap exactly is allowed. With cap 1.0, spent 0.6 and reserved 0.3, reserving
        // 0.1 succeeds and 0.11 fails.
        if (spent + reserved + usd > cap) return false
        reserved += usd
        return true
    }

    @Synchronized
    fun settle(
        reservedUsd: Double,
        actual: Double,
    ) {
        // Clamped so that settling more than is reserved never leaves reserved negative.
        reserved = maxOf(0.0, reserved - reservedUsd)
        // Actual cost is added unchecked, so spent can pass the cap.
        spent += actual
    }

    @get:Synchronized val spentUsd: Double get() = spent
}
