package com.bradania.check.app

import kotlinx.serialization.Serializable

// One compared field and the values it held in ours and theirs.
@Serializable
data class FieldDifference(
    val field: String,
    val ours: String,
    val theirs: String,
)
