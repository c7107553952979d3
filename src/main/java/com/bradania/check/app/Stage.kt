package com.bradania.check.app

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Which pass a result comes from: the rules' first answer, or the final judgment. */
@Serializable
enum class Stage {
    @SerialName("rules") RULES,
    @SerialName("final") FINAL,
}
