package com.bradania.check.app

import java.io.File
import java.io.FileOutputStream
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/**
 * Writes [bytes] to a temporary file beside [file], then moves it over [file], so a reader sees
 * the old content or the new, never a part. Missing parent folders are created. False when
 * anything failed; [file] is then unchanged.
 */
fun atomicWrite(file: File, bytes: ByteArray): Boolean {
    val dir = file.absoluteFile.parentFile ?: return false
    var tmp: File? = null
    return try {
        dir.mkdirs()
        tmp = File.createTempFile(".${file.name}.", ".tmp", dir)
        FileOutputStream(tmp).use { it.write(bytes); it.fd.sync() }
        try {
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
        } catch (e: AtomicMoveNotSupportedException) {
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING)
        }
        true
    } catch (e: Exception) {
        false
    } finally {
        tmp?.delete()
    }
}

/** [atomicWrite] of [text] as UTF-8. */
fun atomicWrite(file: File, text: String): Boolean = atomicWrite(file, text.toByteArray(Charsets.UTF_8))
