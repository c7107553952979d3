/*
 * Unpacks a zip stream entry by entry into a folder that is emptied first. Each entry name is
 * checked before any file is made, and bytes are counted per entry and across the whole archive,
 * so a bad name or oversized content stops the unpack with an IOException.
 */
package com.bradania.check.app

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.zip.ZipInputStream

/**
 * Unpacks a zip into a fresh folder. Entries that are absolute, contain a backslash or step up with ".."
 * are rejected, macOS metadata entries are skipped, and the unpacked size is capped per entry and in total.
 */
object ZipUnpacker {

    /**
     * 64 MiB (64 × 2^20 = 67,108,864 bytes) for any single entry; the archive cap below is 256
     * MiB.
     */
    const val MAX_ENTRY_SIZE = 64L shl 20
    const val MAX_ARCHIVE_SIZE = 256L shl 20

    fun unpack(zip: InputStream, into: File) {
        if (into.exists()) into.deleteRecursively()
        into.mkdirs()
        var written = 0L
        ZipInputStream(zip).use { zin ->
            while (true) {
                val entry = zin.nextEntry ?: break
                // Empty segments are dropped, so "a//b/" becomes [a, b]; ".." is matched only as a
                // whole segment, so "a..b" passes.
                val parts = entry.name.split('/').filter { it.isNotEmpty() }
                if (entry.name.startsWith("/") || entry.name.contains('\\') || parts.contains("..")) {
                    throw UnsafePath(entry.name)
                }
                if (parts.firstOrNull() == "__MACOSX" || parts.lastOrNull()?.startsWith("._") == true) continue
                if (entry.isDirectory) continue

                val target = File(into, parts.joinToString(File.separator))
                target.parentFile?.mkdirs()

                var entryWritten = 0L
                FileOutputStream(target).use { out ->
                    val buf = ByteArray(64 shl 10)
                    while (true) {
                        val n = zin.read(buf)
                        if (n < 0) break
                        entryWritten += n
                        written += n
                        // Checked before the write, so the chunk that crosses a cap is never
                        // written; written carries over between entries, so it counts the whole
                        // archive.
                        if (entryWritten > MAX_ENTRY_SIZE || written > MAX_ARCHIVE_SIZE) throw TooLarge()
                        out.write(buf, 0, n)
                    }
                }
            }
        }
    }

    class UnsafePath(val name: String) : IOException("unsafe path in the zip: $name")
    class TooLarge : IOException("the zip unpacks to more than the core reads")
}
