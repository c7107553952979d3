package com.bradania.check.app

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The user's decision on a claim. The wire names are the lowercased constant names. */
@Serializable
enum class DecisionStatus {
    @SerialName("pending") PENDING,
    @SerialName("accepted") ACCEPTED,
    @SerialName("rejected") REJECTED,
}
