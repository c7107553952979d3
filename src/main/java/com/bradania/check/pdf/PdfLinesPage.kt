/*
 * Serializes one page's number, size and lines to JSON, rounding width and height with number(),
 * so 100f becomes 100 and 10.5f stays 10.5.
 */
package com.bradania.check.pdf

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal data class PdfLinesPage(
    val page: Int,
    val width: Float,
    val height: Float,
    val lines: List<PdfLine>,
) {
    fun toJson(): JsonObject = buildJsonObject {
        put("page", page)
        put("width", number(width))
        put("height", number(height))
        put("lines", JsonArray(lines.map { it.toJson() }))
    }
}
