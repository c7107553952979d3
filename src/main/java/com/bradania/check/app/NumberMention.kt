package com.bradania.check.app

/**
 * yearLike is fixed at construction; copy() recomputes it from the new fields.
 */
data class NumberMention(
    val value: Double,
    val percent: Boolean,
    val decimals: Int,
    val raw: String,
) {
    // Whole numbers between 1900 and 2100 without a percent sign are treated as years.
    val yearLike: Boolean =
        !percent && decimals == 0 && value in 1900.0..2100.0 && value == kotlin.math.round(value)
}
