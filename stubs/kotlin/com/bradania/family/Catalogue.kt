// Stand-in for the maker's com.bradania.family library, which cannot be had: only the members Bradania Check calls.
package com.bradania.family

import kotlinx.serialization.Serializable

/** A reader edition's list of the papers in its library, so that other editions can name them by [PaperRef]. */
@Serializable
data class Catalogue(
    val edition: String,
    val items: List<Item> = emptyList(),
) {
    /** One paper: its ref, and what a manuscript may cite it by. */
    @Serializable
    data class Item(
        val ref: PaperRef,
        val doi: String? = null,
        val title: String? = null,
        /** The citation key the reader exports the paper under. */
        val key: String? = null,
    )

    companion object {
        /** Reads a catalogue file; throws when the text is not one. */
        fun decode(text: String): Catalogue = familyJson.decodeFromString(serializer(), text)
    }
}
