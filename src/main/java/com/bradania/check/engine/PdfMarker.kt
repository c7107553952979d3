package com.bradania.check.engine

import kotlinx.serialization.Serializable

/**
 * A serializable marker on a PDF page.
 *
 * [keys] and [unresolved] default to empty lists and [narrative] to false, so
 * they may be left out of the serialized form.
 */
@Serializable
data class PdfMarker(
    val page: Int,
    val text: String,
    val style: String,
    val keys: List<String> = emptyList(),
    val unresolved: List<String> = emptyList(),
    val narrative: Boolean = false,
)
