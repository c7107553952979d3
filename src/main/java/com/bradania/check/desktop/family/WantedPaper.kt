package com.bradania.check.desktop.family

import com.bradania.check.engine.Reference
import com.bradania.family.CheckTextRequest
import com.bradania.family.PaperRef

/**
 * A cited paper to ask the shelf about, identified by its Family ref or, failing that,
 * by its DOI. Keyed by the reference's key.
 */
data class WantedPaper(
    val key: String,
    val ref: PaperRef?,
    val doi: String?,
) {
    /** Stable even without a Family ref, so a paper with only a DOI still has one */
    val identity: String get() = ref?.toString() ?: "doi:${doi ?: ""}"

    val item: CheckTextRequest.Item get() = CheckTextRequest.Item(ref = ref, doi = doi)

    /**
     * Was this row among the asked set when the batch went out
     *
     * Matches by ref when this paper has one. Otherwise it matches by normalized DOI,
     * and only against an item that carries no ref.
     */
    fun isAsked(item: CheckTextRequest.Item): Boolean {
        val want = ref
        if (want != null) return item.ref == want
        // The DOI from [of] is already normalized, so only the item's DOI needs normalizing here;
        // an item with no usable DOI never matches.
        val mine = FamilyDoi.normalize(item.doi) ?: return false
        return item.ref == null && doi == mine
    }

    companion object {
        fun of(key: String, ref: PaperRef?, doi: String?): WantedPaper? {
            val clean = FamilyDoi.normalize(doi)
            // A paper with neither a ref nor a usable DOI has nothing to ask by, so no row is
            // made.
            if (ref == null && clean == null) return null
            return WantedPaper(key, ref, clean)
        }

        /**
         * Returns null when [installed] is empty. The reference's Family ref is kept
         * only if its edition is among [installed]; otherwise only the DOI is used.
         */
        fun of(reference: Reference, installed: Set<String>): WantedPaper? {
            // Nothing installed means nothing to ask, even when the reference has a DOI.
            if (installed.isEmpty()) return null
            val ref = reference.familyRef?.let(PaperRef::parse)
            // A ref from an edition that isn't installed is dropped; if the DOI is also unusable,
            // the result is null.
            return if (ref != null && ref.edition in installed) {
                of(reference.key, ref, reference.doi)
            } else {
                of(reference.key, null, reference.doi)
            }
        }
    }
}
