/*
 * Carries one serializable check result: a required kind string plus optional severity, notice,
 * field differences, suggested DOI, keys, sources and detail.
 */
package com.bradania.check.app

import kotlinx.serialization.Serializable

/**
 * Every property except kind has a default, so kotlinx decoding accepts input that omits those
 * properties.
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
