package com.bradania.check.desktop.family

import com.bradania.family.CheckPaperText
import com.bradania.family.CheckTextAnswer
import com.bradania.family.PaperRef
import java.io.File
import java.nio.file.Files
import java.security.MessageDigest
import java.time.Duration
import java.time.Instant
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/** The desktop's local store of family texts: one JSON file per text plus one index.
 *  Texts and notes older than [LIFETIME] are removed by [prune].
 *
 *  Texts are keyed by the text's [PaperRef]. A text arriving under a different content
 *  hash than the one on file replaces it; an unchanged one keeps its original arrival
 *  time.
 *
 *  The index is read, changed, and written under the instance's own monitor. */
class FamilyTextShelf(val folder: File) {

    @Serializable
    data class Entry(
        val ref: String,
        val edition: String,
        val contentSha1: String,
        val dois: List<String>,
        val title: String? = null,
        val link: String? = null,
        /** File name relative to [folder]. */
        val file: String,
        val receivedAtMillis: Long,
    )

    /** A not-yet-ready answer about a paper, with the edition that was asked. */
    @Serializable
    data class Note(
        val status: CheckTextAnswer.Status,
        val edition: String,
        val atMillis: Long,
    )

    @Serializable
    private data class Index(
        val version: Int = 1,
        val texts: Map<String, Entry> = emptyMap(),
        /** Not-yet-ready notes per paper identity and edition. */
        val notes: Map<String, Map<String, Note>> = emptyMap(),
    )

    private var index: Index? = null

    /** True when an index on file could not be read: its texts' files are then no orphans for [prune]. */
    private var indexUnread = false

    private val indexFile: File get() = File(folder, "index.json")

    @Synchronized
    private fun loaded(): Index = index ?: (runCatching {
        json.decodeFromString<Index>(indexFile.readText())
    }.getOrNull() ?: Index().also { indexUnread = indexFile.exists() }).also { index = it }

    @Synchronized
    private fun save(index: Index) {
        this.index = index
        DesktopFamilyFolder.writeWhole(indexFile, json.encodeToString(index), ownerOnly = true)
    }

    /** Stores a received text. Returns true only when new or fresher content was written;
     *  the same content repeated merges the paper's DOIs but leaves both its arrival
     *  time and the file untouched. */
    @Synchronized
    fun store(received: FamilyTextFolder.Received, askedDoi: String?, now: Instant): Boolean {
        val current = loaded()
        val identity = received.text.ref.toString()
        // Sorting and deduplicating lets the comparison on repeated content ignore order and
        // duplicates.
        val dois = listOfNotNull(FamilyDoi.normalize(received.text.doi), FamilyDoi.normalize(askedDoi))
            .toSortedSet().toList()
        val existing = current.texts[identity]
        // Same content keeps its receivedAtMillis, so the lifetime counts from the first arrival.
        if (existing != null && existing.contentSha1 == received.text.contentSha1) {
            val merged = (existing.dois + dois).toSortedSet().toList()
            if (merged != existing.dois) save(current.copy(texts = current.texts + (identity to existing.copy(dois = merged))))
            return false
        }
        val name = fileName(identity)
        // If the text file cannot be written, the index is not touched.
        if (!DesktopFamilyFolder.writeWhole(File(folder, name), received.json, ownerOnly = true)) return false
        val entry = Entry(
            ref = identity,
            edition = received.edition,
            contentSha1 = received.text.contentSha1,
            dois = dois,
            title = received.text.title,
            link = received.text.link,
            file = name,
            receivedAtMillis = now.toEpochMilli(),
        )
        save(current.copy(texts = current.texts + (identity to entry)))
        return true
    }

    /** True when this exact content is already on file. */
    @Synchronized
    fun has(ref: PaperRef, contentSha1: String): Boolean =
        loaded().texts[ref.toString()]?.contentSha1 == contentSha1

    /** The stored entry for a paper: by identity first, then by DOI. */
    @Synchronized
    fun entry(ref: PaperRef?, doi: String?): Entry? {
        val current = loaded()
        ref?.let { current.texts[it.toString()]?.let { entry -> return entry } }
        val query = FamilyDoi.normalize(doi) ?: return null
        // Sorting by ref picks the same entry every time when several papers share a DOI.
        return current.texts.values.sortedBy { it.ref }.firstOrNull { query in it.dois }
    }

    /** The full text on file — null when the file can't be read or no longer parses. */
    fun json(entry: Entry): String? =
        runCatching { File(folder, entry.file).readText() }.getOrNull()
            ?.takeIf { runCatching { CheckPaperText.decode(it) }.isSuccess }

    @Synchronized
    fun entries(): List<Entry> = loaded().texts.values.sortedBy { it.ref }

    @Synchronized
    fun record(notes: Map<String, Map<String, Note>>) {
        val current = loaded()
        val merged = current.notes.toMutableMap()
        var changed = false
        notes.forEach { (identity, byEdition) ->
            byEdition.forEach { (edition, note) ->
                when (note.status) {
                    // A READY answer for any edition drops every note for that paper, not only the
                    // one for that edition.
                    CheckTextAnswer.Status.READY -> if (merged.remove(identity) != null) changed = true
                    // PENDING is never recorded and leaves existing notes as they are.
                    CheckTextAnswer.Status.PENDING -> {}
                    else -> if (merged[identity]?.get(edition) != note) {
                        merged[identity] = (merged[identity] ?: emptyMap()) + (edition to note)
                        changed = true
                    }
                }
            }
        }
        if (changed) save(current.copy(notes = merged))
    }

    @Synchronized
    fun notes(identity: String): Map<String, Note> = loaded().notes[identity] ?: emptyMap()

    /** Applies the lifetime: only texts and notes within [LIFETIME] survive. Removed texts
     *  take their file with them; a file the index does not know about is deleted too. */
    @Synchronized
    fun prune(now: Instant) {
        val current = loaded()
        // With 30 days, the cutoff is now minus 2,592,000,000 ms; an item at exactly the cutoff is
        // kept.
        val cutoff = now.toEpochMilli() - LIFETIME.toMillis()
        val kept = current.texts.filterValues { it.receivedAtMillis >= cutoff }
        val notes = current.notes
            .mapValues { (_, byEdition) -> byEdition.filterValues { it.atMillis >= cutoff } }
            .filterValues { it.isNotEmpty() }
        // Besides index.json, any file no kept entry points to is deleted, including texts that
        // were written but never reached the index; none is while the index could not be read.
        val keptFiles = kept.values.map { it.file }.toSet() + "index.json"
        if (!indexUnread) folder.listFiles().orEmpty()
            .filter { it.isFile && it.name !in keptFiles }
            .forEach { orphan -> runCatching { Files.deleteIfExists(orphan.toPath()) } }
        // Orphan files are deleted even when the index itself needs no write.
        if (kept != current.texts || notes != current.notes) save(current.copy(texts = kept, notes = notes))
    }

    companion object {
        /** How long a text and its notes stay on the desktop. */
        val LIFETIME: Duration = Duration.ofDays(30)

        private val json = Json {
            // encodeDefaults makes version and empty maps appear in the written index.
            ignoreUnknownKeys = true
            encodeDefaults = true
        }

        /** A filesystem-safe name: a sanitised ASCII prefix plus a hash of the identity. */
        fun fileName(ref: String): String {
            // isLetterOrDigit also accepts non-ASCII letters, so the ASCII check is needed; e.g.
            // "a/ü" becomes "a__". The prefix is capped at 80 characters.
            val readable = ref.map { if (it < '\u0080' && (it.isLetterOrDigit() || it == '-' || it == '_')) it else '_' }
                .joinToString("").take(80)
            // Identities that sanitise to the same prefix still get different names through the
            // first 12 hex digits (48 bits) of the SHA-256.
            val hash = MessageDigest.getInstance("SHA-256").digest(ref.toByteArray(Charsets.UTF_8))
                .joinToString("") { "%02x".format(it) }.take(12)
            return "$readable-$hash.json"
        }
    }
}
