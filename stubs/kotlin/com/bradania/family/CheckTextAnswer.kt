// Stand-in for the maker's com.bradania.family library, which cannot be had: only the members Bradania Check calls.
package com.bradania.family

import java.time.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One reader edition's answer to a [CheckTextRequest]: how far it got with each paper. */
@Serializable
data class CheckTextAnswer(
    /** The id of the request answered. */
    val request: String,
    val edition: String,
    val papers: List<Item> = emptyList(),
    @Serializable(with = InstantText::class) val updatedAt: Instant,
    /** Whether the edition has done all it will do for this request. */
    val complete: Boolean = false,
) {
    @Serializable
    enum class Status {
        @SerialName("ready") READY,
        @SerialName("pending") PENDING,
        @SerialName("not_on_device") NOT_ON_DEVICE,
        @SerialName("no_pdf") NO_PDF,
        @SerialName("unreadable") UNREADABLE,
        @SerialName("too_large") TOO_LARGE,
        @SerialName("not_in_library") NOT_IN_LIBRARY,
    }

    /** The answer for the request's paper at [index]; a READY one names the [file] of its [CheckPaperText]. */
    @Serializable
    data class Item(
        val index: Int,
        val status: Status,
        val ref: PaperRef? = null,
        val contentSha1: String? = null,
        /** Relative to the edition's folder. */
        val file: String? = null,
    )

    companion object {
        /** Reads an answer; throws when the text is not one. */
        fun decode(text: String): CheckTextAnswer = familyJson.decodeFromString(serializer(), text)
    }
}
