package com.bradania.check.app

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Where the claim sits in the manuscript. */
@Serializable
data class TrailEvidence(
    val page: Int? = null,
    val quote: String? = null,
    val paragraph: Int? = null,
    @SerialName("text_hash") val textHash: String? = null,
)
