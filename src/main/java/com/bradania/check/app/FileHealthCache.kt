package com.bradania.check.app

import java.io.File
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

// Keyed JSON entries kept in one file. The file is read lazily on first use
// (an unreadable or malformed file counts as empty) and written back by flush()
// only when something changed.
class FileHealthCache(private val file: File) {
  private var entries: MutableMap<String, JsonElement>? = null
  private var dirty = false

  @Synchronized
  private fun loaded(): MutableMap<String, JsonElement> {
    entries?.let { return it }
    val read =
      runCatching { (coreJson.parseToJsonElement(file.readText()) as JsonObject).toMutableMap() }
        .getOrElse { mutableMapOf() }
    entries = read
    return read
  }

  @Synchronized fun entry(key: String): JsonElement? = loaded()[key]

  @Synchronized
  fun store(key: String, entry: JsonElement) {
    loaded()[key] = entry
    dirty = true
  }

  /**
   * A copy, so later stores do not show through.
   */
  @Synchronized fun snapshot(): JsonObject = JsonObject(loaded().toMap())

  @Synchronized
  fun replace(all: JsonObject) {
    // The file is not read here, so its contents are dropped.
    entries = all.toMutableMap()
    dirty = true
  }

  @Synchronized
  fun flush() {
    // Nothing was ever loaded or replaced, so there is nothing to write.
    val all = entries ?: return
    if (!dirty) return
    file.parentFile?.mkdirs()
    // dirty stays set when the write fails, so the next flush tries again.
    if (atomicWrite(file, SwiftJson.pretty(JsonObject(all)))) dirty = false
  }

  @get:Synchronized val count: Int
    get() = loaded().size
}
