/*
 * Closed set of purchase states: buying one named product, restoring, or awaiting payment.
 */
package com.bradania.check.app

/** In-flight purchase state. */
sealed interface PurchaseActivity {
    data class Buying(val product: String) : PurchaseActivity
    data object Restoring : PurchaseActivity
    data object AwaitingPayment : PurchaseActivity
}
