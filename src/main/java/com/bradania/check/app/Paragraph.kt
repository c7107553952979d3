/*
 * Serializable paragraph record whose kind defaults to "body"; only kind "highlight" makes
 * isHighlight true.
 */
package com.bradania.check.app

import kotlinx.serialization.Serializable

@Serializable
data class Paragraph(
    val index: Int,
    val page: Int,
    val kind: String = "body",
    val text: String,
    val section: String? = null,
) {
    val isHighlight get() = kind == "highlight"
}
