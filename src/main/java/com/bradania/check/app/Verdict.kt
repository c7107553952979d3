/*
 * Lists four verdict outcomes; in kotlinx JSON each is written under a lowercase snake_case name,
 * such as "needs_review".
 */
package com.bradania.check.app

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class Verdict {
    @SerialName("supported") SUPPORTED,
    @SerialName("needs_review") NEEDS_REVIEW,
    @SerialName("not_found") NOT_FOUND,
    @SerialName("unverifiable") UNVERIFIABLE,
}
