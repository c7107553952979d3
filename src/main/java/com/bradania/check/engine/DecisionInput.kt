/*
 * Decision for one claim hash, where status is required and the other fields default to null.
 */
package com.bradania.check.engine

import kotlinx.serialization.Serializable

@Serializable
data class DecisionInput(
    val claimHash: String,
    val status: String,
    val note: String? = null,
    val evidence: EvidenceInput? = null,
    val date: String? = null,
)
