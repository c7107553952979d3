package com.bradania.check.ownkey

/** Masks anything that looks like a provider key before text is shown or logged. */
object OwnKeyRedaction {
    /** `sk-` followed by eight or more key characters, as provider keys are written. */
    private val KEY_LIKE = Regex("sk-[A-Za-z0-9_\\-]{8,}")

    fun redact(text: String): String = KEY_LIKE.replace(text, OwnKeySecret.MASKED)
}
