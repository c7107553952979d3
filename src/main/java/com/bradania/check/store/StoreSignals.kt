package com.bradania.check.store

/**
 * Reports store events by name with string parameters. [NONE] discards them.
 */
fun interface StoreSignals {
    fun signal(name: String, params: Map<String, String>)

    companion object {
        // A no-op default for callers that report no store events.
        val NONE = StoreSignals { _, _ -> }
    }
}
