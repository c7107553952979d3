package com.bradania.check.app

/** A stored key as the screens show it. */
object OwnKeyMask {
    /** The key's first seven and last four characters around an ellipsis; a short key shows none. */
    fun masked(key: String): String {
        val k = key.trim()
        return if (k.length < 16) "••••" else k.take(7) + "…" + k.takeLast(4)
    }
}
