// Stand-in for the maker's com.bradania.family library, which cannot be had: only the members Bradania Check calls.
package com.bradania.family

import kotlinx.serialization.Serializable

/** The text of one paper as a reader edition read it out of its PDF, one string per page. */
@Serializable
data class CheckPaperText(
    val ref: PaperRef,
    /** The SHA-1 (lowercase hex) the edition gives the content, named in its answer too. */
    val contentSha1: String,
    val doi: String? = null,
    val title: String? = null,
    val link: String? = null,
    val pages: List<String> = emptyList(),
) {
    companion object {
        /** Reads a paper text; throws when the text is not one. */
        fun decode(text: String): CheckPaperText = familyJson.decodeFromString(serializer(), text)
    }
}
