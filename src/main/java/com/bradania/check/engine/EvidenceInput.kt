/*
 * Serializable record pairing a page and paragraph position with its text and a claim.
 */
package com.bradania.check.engine

import kotlinx.serialization.Serializable

@Serializable
data class EvidenceInput(
    val page: Int,
    val paragraph: Int,
    val text: String,
    val claim: String,
)
