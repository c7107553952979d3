package com.bradania.check.app

import java.time.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One entry in the "recently opened" list: what was opened, how it was opened, and when.
 */
@Serializable
data class RecentManuscript(
    val id: String,
    val name: String,
    val kind: String,
    val openedAs: OpenedAs,
    val uris: List<String> = emptyList(),
    val paperFolders: List<String> = emptyList(),
    val openedAt: String,
    val trailInApp: Boolean = false,
    val trailFolder: String? = null,
    val trailFolderOffered: Boolean? = null,
    val trailManuscriptID: String? = null,
) {
    /** How the manuscript was opened: the sample, a folder, a zip, or loose files. */
    @Serializable
    enum class OpenedAs {
        /**
         * These serial names, not the constant names, are what gets encoded; changing one stops
         * earlier saved entries from decoding.
         */
        @SerialName("sample") SAMPLE,
        @SerialName("folder") FOLDER,
        @SerialName("zip") ZIP,
        @SerialName("files") FILES,
    }

    // A missing trailFolderOffered counts as not offered.
    val wasOfferedTrailFolder: Boolean get() = trailFolderOffered ?: false

    /**
     * Unparseable openedAt text yields null instead of throwing, so one malformed stored timestamp
     * cannot break reading the list.
     */
    val openedAtInstant: Instant? get() = runCatching { Instant.parse(openedAt) }.getOrNull()
}
