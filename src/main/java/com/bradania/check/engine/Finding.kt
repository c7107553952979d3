/*
 * Defines a serializable record of one finding, in which only kind must be given.
 */
package com.bradania.check.engine

import com.bradania.check.app.FieldDifference
import kotlinx.serialization.Serializable

/**
 * When decoding, any absent field other than kind takes its default, such as severity zero or
 * empty lists.
 */
@Serializable
data class Finding(
    val kind: String,
    val severity: Int = 0,
    val notice: Notice? = null,
    val differences: List<FieldDifference> = emptyList(),
    val suggestedDOI: String? = null,
    val keys: List<String> = emptyList(),
    val sources: List<String> = emptyList(),
    val detail: String? = null,
)
