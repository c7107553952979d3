package com.bradania.check.app

import com.bradania.check.engine.Reference

/**
 * Everything extracted from the picked files: the merged claim list and
 * the bibliography.
 */
data class LoadedManuscript(
    val source: ManuscriptSource,
    val format: String,
    /** Display name of the entry file. */
    val mainFile: String,
    val files: List<String>,
    val claims: List<Claim>,
    /** Distinct cited keys in document order. */
    val citedKeys: List<String>,
    val bibReferences: List<Reference>,
    /** Whether reference checks are meaningful for this manuscript. */
    val hasReferenceCheck: Boolean,
    /** Non-null only for PDF sources: the in-order numeric citation markers. */
    val pdfMarkers: List<PdfMarker>?,
    /** Language of the manuscript. */
    val language: ManuscriptLanguage,
    /** Warnings about file reads that could not be trusted. */
    val warnings: List<String> = emptyList(),
) {
    /**
     * An empty marker list still counts as PDF; only null means not.
     */
    val isPdf get() = pdfMarkers != null

    /** Reference data keyed by citation key: bib entries first, missing keys
     *  filled in from references embedded in cited works. */
    val referencesByKey: Map<String, Reference>
        get() {
            // Insertion order keeps bib entries first, then embedded ones in claim order.
            val map = LinkedHashMap<String, Reference>()
            // With duplicate bib keys, the first entry wins.
            bibReferences.forEach { map.putIfAbsent(it.key, it) }
            // Embedded references never replace a bib entry, and the first work carrying a missing
            // key wins.
            claims.forEach { claim ->
                claim.works.forEach { work ->
                    if (work.key !in map && work.embedded != null) map[work.key] = work.embedded
                }
            }
            return map
        }
}
