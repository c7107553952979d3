package com.bradania.check.store

/**
 * Projection of a Billing `Purchase`: only what the monetisation state machine
 * consumes. [originalJson]/[signature] are kept for licence-key verification.
 * [toString] leaves out the token, order id, receipt, signature and account id.
 */
public data class PlayPurchase(
    public val products: List<String>,
    public val purchaseToken: String,
    public val state: PlayPurchaseState,
    public val acknowledged: Boolean,
    public val purchaseTimeMillis: Long,
    public val orderId: String? = null,
    public val originalJson: String = "",
    public val signature: String = "",
    public val obfuscatedAccountId: String? = null,
) {
    override fun toString(): String = "PlayPurchase(products=$products, state=$state, acknowledged=$acknowledged)"
}
