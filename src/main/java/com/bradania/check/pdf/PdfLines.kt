package com.bradania.check.pdf

import java.math.BigDecimal
import java.math.RoundingMode

import kotlinx.serialization.json.JsonPrimitive

/** Number rounded half-up to two decimals, with trailing zeros dropped. */
fun number(v: Float): JsonPrimitive {
    // NaN or infinite input throws NumberFormatException here.
    val d = BigDecimal(v.toDouble()).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros()
    // Stripping turns 100.00 into 1E+2, and rescaling writes it back as 100.
    val clean = if (d.scale() < 0) d.setScale(0) else d
    return JsonPrimitive(clean)
}
