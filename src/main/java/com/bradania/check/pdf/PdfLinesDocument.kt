/*
 * Builds a document's top-level JSON: the page count as given, never checked against pages.size,
 * each page's object in list order, and unreadable only when set; toJsonString renders it as text.
 */
package com.bradania.check.pdf

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** `unreadable` is written to JSON only when it is not null. */
internal data class PdfLinesDocument(
    val pageCount: Int,
    val pages: List<PdfLinesPage>,
    val unreadable: String? = null,
) {
    fun toJson(): JsonObject = buildJsonObject {
        put("pageCount", pageCount)
        put("pages", buildJsonArray { pages.forEach { add(it.toJson()) } })
        unreadable?.let { put("unreadable", it) }
    }

    fun toJsonString(): String = toJson().toString()
}
