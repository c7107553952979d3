/*
 * Serializable record of a source and its page count; omitted paragraphs decode as an empty list,
 * and omitted unreadable as null.
 */
package com.bradania.check.engine

import kotlinx.serialization.Serializable

@Serializable
data class PaperTextJson(
    val source: String,
    val pageCount: Int,
    val paragraphs: List<Paragraph> = emptyList(),
    val unreadable: String? = null,
)
