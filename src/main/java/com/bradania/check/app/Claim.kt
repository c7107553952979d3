package com.bradania.check.app

import kotlinx.serialization.Serializable

/** A claim as the app tracks it. `index` is the claim's position; [sourceText]
 *  defaults to [text]; [works] are the works it cites; [location] is where its
 *  source sentence is in the document being checked. */
@Serializable
data class Claim(
    val index: Int,
    val text: String,
    val sourceText: String = text,
    val works: List<CitedWork> = emptyList(),
    val location: SourceLocation,
) {
    /** Keys of the cited works. */
    val keys: List<String> get() = works.map { it.key }
}
