package com.bradania.check.app

import java.time.Instant
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit

/**
 * Builds `user_decision` values, claim hashes and evidence records for the trail.
 */
object TrailDecisions {

    /**
     * Build the decision for an action. The note is trimmed and capped at
     * 280 characters; a pending decision carries no timestamp and no evidence.
     */
    fun decision(
        status: DecisionStatus,
        note: String = "",
        evidence: TrailEvidence? = null,
        now: Instant = Instant.now(),
    ): UserDecision {
        // Trimming happens before the 280-character cap, so surrounding whitespace never uses up
        // part of the cap.
        val n = note.trim()
        // A pending decision drops any timestamp and evidence passed in.
        val pending = status == DecisionStatus.PENDING
        return UserDecision(
            status = status,
            note = n.take(280),
            date = if (pending) null else iso8601(now),
            evidence = if (pending) null else evidence,
        )
    }

    // --- claim hash -------------------------------------------------------------

    /**
     * `sha256:<lowercase hex>` of
     * `Tokenizer.words(text).joined(" ") + "\n" + keys.toSet().sorted().joined(",")`.
     * Uses the result's stored hash when present, otherwise computes it from the claim.
     */
    fun claimHash(result: CheckResult): String =
        result.claimHash ?: claimHash(result.claim.text, result.claim.keys)

    fun claimHash(text: String, keys: List<String>): String {
        // The hash covers the tokenized words joined by single spaces, not the raw text.
        val words = Tokenizer.words(text).joinToString(" ")
        // Sorting the set makes key order and duplicates irrelevant: ["b","a","a"] and ["a","b"]
        // both give "a,b".
        val k = keys.toSet().sorted().joinToString(",")
        // The newline separates the word part from the key part in the hashed input.
        return "sha256:" + sha256Hex("$words\n$k")
    }

    // --- evidence ---------------------------------------------------------------

    /**
     * The evidence captured for a claim: `text_hash` is always the hash of
     * the *full* paragraph text, even when the quote is a short window.
     */
    fun evidence(paragraph: Paragraph, claim: String): TrailEvidence =
        TrailEvidence(
            page = paragraph.page,
            quote = Quotes.shortQuote(paragraph.text, claim),
            paragraph = paragraph.index,
            textHash = "sha256:" + sha256Hex(paragraph.text),
        )

    /** ISO-8601 UTC in whole seconds. */
    fun iso8601(instant: Instant): String =
        DateTimeFormatter.ISO_INSTANT.format(instant.truncatedTo(ChronoUnit.SECONDS))
}
