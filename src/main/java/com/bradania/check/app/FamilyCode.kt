package com.bradania.check.app

/**
 * Format checks for hand-entered family codes, and the message key for each redemption outcome.
 * This is only a format check plus the response mapping, never the redemption decision itself.
 */
object FamilyCode {
    /** A code is ten Crockford-base32 characters. */
    const val LENGTH = 10
    /**
     * U, I, L and O are absent. I, L and O fold to digits but U does not, so codes containing U
     * are rejected.
     */
    private const val ALPHABET = "0123456789ABCDEFGHJKMNPQRSTVWXYZ"

    /**
     * Crockford-base32 folding of a typed code: uppercase, drop spaces and dashes, and map the
     * visually-ambiguous I/L→1, O→0.
     */
    fun normalized(input: String): String {
        val out = StringBuilder()
        // Uppercasing first lets lowercase i, l and o fold as well.
        for (ch in input.uppercase()) {
            when (ch) {
                // Whitespace and every Unicode dash variant fold away.
                ' ', '-', '\u2010', '\u2011', '\u2012', '\u2013', '\u2014', '\u2212',
                '\u00A0', '\u3000', '\t', '\n', '\r' -> {}
                'I', 'L' -> out.append('1')
                'O' -> out.append('0')
                else -> out.append(ch)
            }
        }
        return out.toString()
    }

    /** The normalised code, or null unless the input is nothing but a [LENGTH]-char code. */
    fun canonical(input: String): String? {
        val n = normalized(input)
        // Validation runs on the folded text, so "abcd efgh jk" is accepted as "ABCDEFGHJK". Any
        // other character yields null.
        return if (n.length == LENGTH && n.all { it in ALPHABET }) n else null
    }

    /** Dash-grouped canonical form for display, or the input unchanged when it isn't a well-formed code. */
    fun display(input: String): String {
        val c = canonical(input) ?: return input
        // For example, ABCDEFGHJK becomes ABCD-EFGH-JK.
        return "${c.substring(0, 4)}-${c.substring(4, 8)}-${c.substring(8)}"
    }

    /**
     * The redemption gate's result, classified for the purchase sheet.
     */
    sealed interface Outcome {
        /** An accepted code, with its [proof] and [sourceEdition] when given. */
        data class Accepted(val proof: String?, val sourceEdition: String?) : Outcome

        /** A refused code and the reason. */
        data class Rejected(val rejection: Rejection) : Outcome

        /** No usable answer; [cause] describes why. */
        data class Unavailable(val cause: String) : Outcome
    }

    enum class Rejection { INVALID, EXPIRED, USED, SAME_EDITION }

    /**
     * Both whens are exhaustive, so a new Outcome or Rejection must be given a key here before
     * this compiles.
     */
    fun messageKey(outcome: Outcome): String = when (outcome) {
        is Outcome.Accepted -> "purchase.code.accepted"
        is Outcome.Rejected -> when (outcome.rejection) {
            Rejection.INVALID -> "purchase.code.invalid"
            Rejection.EXPIRED -> "purchase.code.expired"
            Rejection.USED -> "purchase.code.used"
            Rejection.SAME_EDITION -> "purchase.code.same_edition"
        }
        is Outcome.Unavailable -> "purchase.code.unavailable"
    }
}
