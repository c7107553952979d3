// Stand-in for the maker's com.bradania.family library, which cannot be had: only the members Bradania Check calls.
package com.bradania.family

import kotlinx.serialization.Serializable

/** The summary of one manuscript's trail that Check publishes for the other editions. */
@Serializable
data class CheckTrailSummary(val manuscript: Manuscript) {
    /** The manuscript the trail belongs to. */
    @Serializable
    data class Manuscript(val id: String)

    companion object {
        /** Reads a summary; throws when the text is not one. */
        fun decode(text: String): CheckTrailSummary = familyJson.decodeFromString(serializer(), text)
    }
}
