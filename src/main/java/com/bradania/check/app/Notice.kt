/*
 * Serializable notice record whose optional DOI also yields a resolver link.
 */
package com.bradania.check.app

import kotlinx.serialization.Serializable

@Serializable
data class Notice(
    val kind: String,
    val label: String? = null,
    val date: String? = null,
    val noticeDOI: String? = null,
    val sources: List<String> = emptyList(),
) {
    /**
     * Null when noticeDOI is null; otherwise the DOI is appended unescaped to the doi.org prefix.
     */
    val link: String?
        get() = noticeDOI?.let { "https://doi.org/$it" }
}
