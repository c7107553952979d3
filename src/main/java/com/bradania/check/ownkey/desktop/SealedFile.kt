package com.bradania.check.ownkey.desktop

import java.io.File
import java.io.IOException
import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive

/** Every file is shaped like this:
 *
 *  `{"<name>": "<base64 of seal(value)>", ...}`
 *
 *  The file is written through [OwnerOnly], so on POSIX systems it gets the
 *  mode `rw-------`. */
internal class SealedFile(
    private val file: File,
    private val sealer: Sealer,
) : Vault {

    @Synchronized
    override fun read(name: String): String? {
        val sealed = values()[name] ?: return null
        // A malformed Base64 value or a failed open reads as null, just like a missing name.
        return runCatching { sealer.open(Base64.getDecoder().decode(sealed)).toString(Charsets.UTF_8) }.getOrNull()
    }

    @Synchronized
    override fun write(name: String, value: String?): Boolean = runCatching {
        // The whole map is read, changed and rewritten on each call. Synchronization keeps two
        // calls on this object from losing each other's change.
        val current = values(forWrite = true).toMutableMap()
        if (value == null) {
            // Removing an absent name succeeds without rewriting the file.
            if (current.remove(name) == null) return@runCatching true
        } else {
            current[name] = Base64.getEncoder().encodeToString(sealer.seal(value.toByteArray(Charsets.UTF_8)))
        }
        val serialized = JsonObject(current.mapValues { JsonPrimitive(it.value) }).toString()
        OwnerOnly.writeWhole(file, serialized.toByteArray(Charsets.UTF_8))
        true
    }.getOrDefault(false)

    private fun values(forWrite: Boolean = false): Map<String, String> =
        runCatching {
            // A missing, unparsable or non-object file, or a non-primitive entry, yields an empty
            // map. The next write then starts from that empty map; but a file that is there and
            // cannot be read fails the write, so the secrets in it are not overwritten.
            val parsed = Json.parseToJsonElement(file.readText()) as JsonObject
            parsed.mapValues { (_, element) -> element.jsonPrimitive.content }
        }.getOrElse { if (forWrite && it is IOException && file.exists()) throw it else emptyMap() }
}
