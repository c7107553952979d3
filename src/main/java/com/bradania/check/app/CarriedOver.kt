package com.bradania.check.app

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A claim's structural link to a prior file's claim. */
@Serializable
data class CarriedOver(
    @SerialName("from_claim_hash") val fromClaimHash: String,
    @SerialName("from_text") val fromText: String? = null,
    val similarity: Double = 0.0,
)
