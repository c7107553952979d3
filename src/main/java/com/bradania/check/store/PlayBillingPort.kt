package com.bradania.check.store

import kotlinx.coroutines.flow.Flow

/** The billing surface the gateway needs, kept behind an interface so tests can
 *  supply their own. */
interface PlayBillingPort {
    val updates: Flow<PlayUpdate>
    suspend fun connect(): Boolean
    suspend fun products(ids: List<String>): Map<String, PlayProduct>

    /** What this device's Google Account has bought. */
    suspend fun purchases(): List<PlayPurchase>

    /**
     * The account id takes the PlayBinding.accountId form, so a purchase can be matched back to
     * its user.
     */
    suspend fun launch(productId: String, obfuscatedAccountId: String?): Int
    suspend fun acknowledge(purchaseToken: String): Boolean
}
