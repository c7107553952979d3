package com.bradania.check.app

import java.io.File

// The location of a trail on disk, whether or not it has been made yet.
class FileTrailLocation(private val file: File) : TrailLocation {
  override val id: String
    get() = file.absolutePath

  /**
   * A missing or unreadable file gives null rather than an error.
   */
  override fun read(): String? = runCatching { file.readText() }.getOrNull()

  override fun exists(): Boolean = file.exists()

  override fun write(text: String): Boolean = atomicWrite(file, text)

  override fun delete() {
    // A failed delete is not reported.
    file.delete()
  }
}
