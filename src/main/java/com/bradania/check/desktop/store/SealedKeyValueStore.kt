package com.bradania.check.desktop.store

import com.bradania.check.store.KeyValueStore
import java.util.concurrent.ConcurrentHashMap

/**
 * A [KeyValueStore] that writes through to a [SealedSecrets]
 *
 * Every read is memoised for the life of the process. A failed read is memoised as a
 * miss too, so it is not retried for the rest of the run.
 */
class SealedKeyValueStore(
    private val secrets: SealedSecrets,
    private val onFailure: (key: String) -> Unit = {},
) : KeyValueStore {
    // ConcurrentHashMap rejects null values, so the wrapper lets a miss be memoised as an entry.
    private data class Cached(val value: String?)

    private val memo = ConcurrentHashMap<String, Cached>()

    // getOrPut here is not atomic; concurrent first reads of one key may both call the secret
    // service, and only one result is kept.
    override fun get(key: String): String? = memo.getOrPut(key) {
        // A failing secret service reads as "not stored"
        Cached(runCatching { secrets.string(key) }.getOrNull())
    }.value

    override fun put(key: String, value: String?) {
        // Memo first, so later reads see the new value whatever the sealed write does.
        memo[key] = Cached(value)
        // The in-memory value stays even if the sealed write fails; [onFailure] is told the key
        val stored = if (value == null) {
            runCatching { secrets.delete(key) }
        } else {
            runCatching { secrets.write(key, value) }
        }
        // Only the key is passed on, never the value.
        if (stored.isFailure) onFailure(key)
    }
}
