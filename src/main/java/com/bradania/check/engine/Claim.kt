/*
 * Serializable record of one claim with its source location and the works it cites.
 */
package com.bradania.check.engine

import kotlinx.serialization.Serializable

@Serializable
data class Claim(
    val index: Int,
    val text: String,
    val sourceText: String = "",
    val works: List<CitedWork> = emptyList(),
    val location: SourceLocation
) {
    /**
     * Recomputed from works on each read; it has no backing field, so it is not serialized.
     */
    val keys: List<String> get() = works.map { it.key }
}
