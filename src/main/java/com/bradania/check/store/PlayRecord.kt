package com.bradania.check.store

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Keeps a purchase only if its signed `originalJson` is for this package,
 * names this exact token, and covers these products. With a licence key the
 * RSA signature is verified instead of matching the payload content.
 */
public object PlayRecord {
    private val json = Json { ignoreUnknownKeys = true }

    public fun verified(
        purchase: PlayPurchase,
        licenceKey: String?,
    ): Boolean {
        if (licenceKey != null) {
            return PlaySignature.verify(licenceKey, purchase.originalJson, purchase.signature)
        }
        // A malformed payload counts as unverified.
        val payload = runCatching { json.parseToJsonElement(purchase.originalJson) as? JsonObject }.getOrNull() ?: return false
        if (payload.string("packageName") != "com.bradania.check") return false
        if ((payload.string("purchaseToken") ?: payload.string("token")) != purchase.purchaseToken) return false
        val products =
            when (val ids = payload["productIds"]) {
                is JsonArray -> ids.mapNotNull { (it as? JsonPrimitive)?.takeIf { p -> p.isString }?.content }
                else -> listOfNotNull(payload.string("productId"))
            }
        return products.isNotEmpty() && products.toSet() == purchase.products.toSet()
    }
}
