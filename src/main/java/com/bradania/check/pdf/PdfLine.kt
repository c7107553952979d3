/*
 * Serializes one text line's position, size and optional per-run text into a JSON object, rounding
 * every float through number() so values carry at most two decimals.
 */
package com.bradania.check.pdf

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** A line of layout; `runs` is written to JSON only when it is not null. */
internal data class PdfLine(
    val text: String,
    val x: Float, val y: Float, val w: Float, val h: Float,
    val size: Float,
    val runs: List<Run>? = null,
) {
    internal data class Run(val text: String, val size: Float)

    fun toJson(): JsonObject = buildJsonObject {
        put("text", text)
        put("x", number(x)); put("y", number(y)); put("w", number(w)); put("h", number(h))
        put("size", number(size))
        /**
         * A null runs omits the key entirely, while an empty list still writes an empty array, so
         * readers can tell the two apart.
         */
        runs?.let { list ->
            put("runs", buildJsonArray {
                list.forEach { run ->
                    add(buildJsonObject {
                        put("text", run.text)
                        put("size", number(run.size))
                    })
                }
            })
        }
    }
}
