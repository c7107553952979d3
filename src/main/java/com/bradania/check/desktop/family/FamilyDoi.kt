package com.bradania.check.desktop.family

/**
 * Recognizes a DOI written the way a person writes one, and answers null for
 * something that only looks like one.
 */
object FamilyDoi {

    // Prefixes stripped in this order, compared case-insensitively.
    private val PREFIXES = listOf(
        "https://doi.org/",
        "http://doi.org/",
        "https://dx.doi.org/",
        "http://dx.doi.org/",
        "doi:",
        "DOI:",
        "doi.org/",
    )

    /**
     * The bare DOI, lowercased, or null. It must start with `10.` and
     * contain a slash.
     */
    fun normalize(raw: String?): String? {
        if (raw == null) return null
        var doi = raw.trim()

        for (prefix in PREFIXES) {
            if (doi.lowercase().startsWith(prefix.lowercase())) {
                doi = doi.substring(prefix.length)
            }
        }

        // Punctuation left over from surrounding prose, taken from both ends only.
        doi = doi.trim('.', ',', ';', ')', ']', '}', '>', ' ')
        // For example, "10.1000" has no slash, so it answers null.
        if (!doi.startsWith("10.") || '/' !in doi) return null
        // "10.1000/ABC" and "10.1000/abc" normalize alike.
        return doi.lowercase()
    }
}
