/*
 * Turns typed purchase codes into a 10-character Crockford Base32 form, formats them for display,
 * and maps server reason strings to user-facing rejections or report values. canonical is the
 * single gate: display and FamilyCodeKeeper both go through it, and anything it rejects counts as
 * not a code.
 */
package com.bradania.check.store

/**
 * 合家购买码。用户输入一律自此归一。
 */
object FamilyCode {

    /** Crockford Base32:其 0/O 与 1/I/L 形近相繁,输入端一律归一,抄码无碍。 */
    private const val ALPHABET = "0123456789ABCDEFGHJKMNPQRSTVWXYZ"
    /**
     * Counted after dashes and spaces are stripped, so the dashed display form also passes.
     */
    private const val LENGTH = 10

    /** 可照原样报告之拒收缘由。 */
    private val REPORTABLE = setOf(
        "code_invalid",
        "code_expired",
        "code_same_edition",
        "family_purchase_used",
        "family_purchase_revoked",
        "student_purchase_used",
        "student_purchase_revoked",
        "proof_invalid",
        "environment_mismatch",
        "already_owned",
        "no_family_purchase",
        "no_student_purchase",
    )

    /**
     * 归一:去横笺、去白、全角折半角、大写,I→1、L→1、O→0;长度/字符不合者返 null。
     */
    fun canonical(input: String): String? {
        val sb = StringBuilder()
        for (raw in input) {
            // Spaces are dropped anywhere in the input, including no-break and ideographic spaces,
            // not only at the ends.
            if (raw.isWhitespace() || raw == '\u00a0' || raw == '\u3000') continue
            if (raw in DASHES) continue
            // Full-width characters are folded before uppercasing, so a full-width lowercase a
            // ends as A.
            val c = halfWidth(raw).uppercaseChar()
            val n = when (c) {
                'I', 'L' -> '1'
                'O' -> '0'
                else -> c
            }
            sb.append(n)
        }
        val s = sb.toString()
        // The alphabet check runs after mapping, so U or punctuation still fails; " abcd-efgh-jk "
        // becomes ABCDEFGHJK, while nine characters give null.
        return if (s.length == LENGTH && s.all { it in ALPHABET }) s else null
    }

    /** 展示之形:XXXX-XXXX-XX;非码原样。 */
    fun display(input: String): String {
        val s = canonical(input) ?: return input
        // ABCDEFGHJK is shown as ABCD-EFGH-JK.
        return "${s.substring(0, 4)}-${s.substring(4, 8)}-${s.substring(8)}"
    }

    /** 拒收缘由归之以用户笺。 */
    enum class Rejection { INVALID, EXPIRED, USED, SAME_EDITION }

    /**
     * Null and every unlisted string, the revoked reasons included, count as invalid.
     */
    fun rejection(reason: String?): Rejection = when (reason) {
        "code_expired" -> Rejection.EXPIRED
        "family_purchase_used", "student_purchase_used" -> Rejection.USED
        "code_same_edition" -> Rejection.SAME_EDITION
        else -> Rejection.INVALID
    }

    /**
     * 可报告者原样返之,余者皆「其它」。
     */
    fun reportedReason(reason: String?): String =
        reason?.takeIf { it in REPORTABLE } ?: "other"

    /** 此等缘由不向用户展示。 */
    val SILENT_REASONS = setOf("no_upgrade", "already_owned")

    /** 受领凭证至多留存二十四时辰。 */
    const val ACCEPTANCE_MILLIS = 24L * 60 * 60 * 1000

    /** 横笺之异体(连字符、破折号、减号、全角横及长音符)。 */
    private val DASHES = setOf('-', '\u2010', '\u2011', '\u2012', '\u2013', '\u2014', '\u2212', '\uFF0D', '\u30FC')

    /** 全角字母数字折半角。 */
    private fun halfWidth(c: Char): Char = when (c.code) {
        in 0xFF21..0xFF21 + 25 -> ('A' + (c.code - 0xFF21))
        in 0xFF41..0xFF41 + 25 -> ('a' + (c.code - 0xFF41))
        in 0xFF10..0xFF10 + 9 -> ('0' + (c.code - 0xFF10))
        else -> c
    }
}
