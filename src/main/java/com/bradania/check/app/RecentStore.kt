package com.bradania.check.app

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.builtins.ListSerializer
import kotlin.io.deleteRecursively

/**
 * Persists [RecentManuscript] entries and deletes the stored files of entries
 * that leave the list.
 */
class RecentStore(
    private val paths: AppPaths,
    /**
     * Called with a Trail manuscript id once no remaining entry refers to it.
     */
    private val summaryGone: (String) -> Unit = {},
) {
    private val _items = MutableStateFlow(load())
    val items: StateFlow<List<RecentManuscript>> = _items.asStateFlow()

    // A missing or damaged list reads as empty; the next save overwrites it.
    private fun load(): List<RecentManuscript> = runCatching {
        coreJson.decodeFromString(ListSerializer(RecentManuscript.serializer()), paths.recents.readText())
    }.getOrElse { emptyList() }

    // Matches on the first URI only; an empty list gives null.
    fun entry(matching: List<String>): RecentManuscript? =
        matching.firstOrNull()?.let { first -> items.value.firstOrNull { it.uris.firstOrNull() == first } }

    fun sampleEntry(): RecentManuscript? = items.value.firstOrNull { it.openedAs == RecentManuscript.OpenedAs.SAMPLE }

    fun upsert(item: RecentManuscript) {
        // The new item goes first and replaces any entry with the same id, so the list stays
        // newest first with unique ids.
        val entries = (listOf(item) + items.value.filter { it.id != item.id }).toMutableList()
        val evicted = mutableListOf<RecentManuscript>()
        // Trims from the tail, the oldest end, deleting the stored files of each dropped entry.
        while (entries.size > LIMIT) {
            val dropped = entries.removeAt(entries.size - 1)
            evicted += dropped
            paths.manuscript(dropped.id).deleteRecursively()
            paths.copies(dropped.id).deleteRecursively()
        }
        _items.value = entries
        save()
        // Runs after the list is replaced, so a summary still shared with a kept entry is not
        // reported gone.
        removeSummaries(evicted, entries)
    }

    fun remove(id: String) {
        val removed = items.value.filter { it.id == id }
        _items.value = items.value.filter { it.id != id }
        // The files are deleted even when no entry had this id.
        paths.manuscript(id).deleteRecursively()
        paths.copies(id).deleteRecursively()
        save()
        removeSummaries(removed, _items.value)
    }

    // A summary leaves with its manuscript only when no other entry still holds it.
    private fun removeSummaries(gone: List<RecentManuscript>, kept: List<RecentManuscript>) {
        for (id in gone.mapNotNull { it.trailManuscriptID }) {
            if (kept.none { it.trailManuscriptID == id }) summaryGone(id)
        }
    }

    private fun save() {
        paths.ensure(paths.root)
        val text = coreJson.encodeToString(ListSerializer(RecentManuscript.serializer()), items.value)
        atomicWrite(paths.recents, text)
    }

    companion object {
        /** The recent list keeps at most this many of the newest entries. */
        const val LIMIT = 20
    }
}
