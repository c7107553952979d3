package com.bradania.check.ownkey

/** A key in memory. toString never reveals it. */
class OwnKeySecret(raw: String) {

    /** Surrounding spaces and newlines do not belong to the key. */
    internal val value = raw.trim()

    val isEmpty get() = value.isEmpty()

    fun reveal() = value

    /** The text with the key itself masked, then passed through OwnKeyRedaction. */
    fun redact(text: String): String {
        var out = text
        // Only keys of eight or more characters are masked literally.
        if (value.length >= 8) out = out.replace(value, MASKED)
        return OwnKeyRedaction.redact(out)
    }

    override fun toString() = "<API key (masked)>"

    /**
     * Compares trimmed values, so keys differing only in surrounding whitespace are equal;
     * hashCode uses the same value.
     */
    override fun equals(other: Any?) = other is OwnKeySecret && other.value == value

    override fun hashCode() = value.hashCode()

    companion object {
        const val MASKED = "[key masked]"
    }
}
