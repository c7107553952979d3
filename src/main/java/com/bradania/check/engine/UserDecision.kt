package com.bradania.check.engine

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * `carried_over` uses SerialName because Kotlin property naming is camelCase by default.
 */
@Serializable
data class UserDecision(
    val status: String,
    val note: String = "",
    val date: String? = null,
    @SerialName("carried_over") val carriedOver: CarriedOver? = null,
    val evidence: TrailEvidence? = null,
)
