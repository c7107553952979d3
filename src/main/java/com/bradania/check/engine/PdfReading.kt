package com.bradania.check.engine

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * The result of reading a PDF: its markers, an optional style and
 * reference-shaped entries kept as opaque [kotlinx.serialization.json.JsonObject]s.
 */
@Serializable
data class PdfReading(
    val markers: List<PdfMarker> = emptyList(),
    val style: String? = null,
    val references: List<JsonObject> = emptyList(),
) {
    /**
     * The serialization plugin generates serializer() here, and extension functions declared on it
     * are called on PdfReading itself.
     */
    companion object
}
