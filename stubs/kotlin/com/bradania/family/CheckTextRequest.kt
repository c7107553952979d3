// Stand-in for the maker's com.bradania.family library, which cannot be had: only the members Bradania Check calls.
package com.bradania.family

import java.time.Duration
import java.time.Instant
import kotlinx.serialization.Serializable

/** Check's request to the reader editions for the texts of [papers]. */
@Serializable
data class CheckTextRequest(
    val id: String,
    @Serializable(with = InstantText::class) val createdAt: Instant,
    val papers: List<Item>,
) {
    /** One paper asked for, by its ref or, failing that, its DOI. */
    @Serializable
    data class Item(val ref: PaperRef? = null, val doi: String? = null) {
        /** Whether [edition] can answer this paper: the ref's own edition, or any reader for a DOI alone. */
        fun isAnsweredBy(edition: String): Boolean =
            if (ref != null) ref.edition == edition else doi != null && edition in READERS
    }

    fun encode(): String = familyJson.encodeToString(serializer(), this)

    /** True once the request is older than [CheckLayout.REQUEST_LIFETIME]. */
    fun hasExpired(now: Instant): Boolean = Duration.between(createdAt, now) > CheckLayout.REQUEST_LIFETIME

    companion object {
        /** The editions that hold libraries and answer requests. */
        private val READERS = listOf(FamilyEdition.ZOTERO, FamilyEdition.MENDELEY, FamilyEdition.READ).map { it.id }

        private val ID = Regex("[A-Za-z0-9][A-Za-z0-9-]{0,63}")

        /** Whether [id] can name a request or manuscript: letters, digits and dashes, so it is a safe file name. */
        fun isId(id: String): Boolean = ID.matches(id)

        /** Reads a request; throws when the text is not one or its id is not an id. */
        fun decode(text: String): CheckTextRequest =
            familyJson.decodeFromString(serializer(), text).also { require(isId(it.id)) { "bad request id" } }
    }
}
