/*
 * Serializable record naming a source claim hash, with optional source text and a similarity score
 * defaulting to 0.0.
 */
package com.bradania.check.engine

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CarriedOver(
    @SerialName("from_claim_hash") val fromClaimHash: String,
    @SerialName("from_text") val fromText: String? = null,
    val similarity: Double = 0.0,
)
