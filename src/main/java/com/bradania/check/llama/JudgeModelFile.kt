package com.bradania.check.llama

import java.io.File
import java.security.MessageDigest

/**
 * Downloadable on-device judge: Qwen3 4B (Q4_K_M), pinned to its exact size
 * and SHA-256.
 */
object JudgeModelFile {
    const val JUDGE_NAME = "qwen3-4b-instruct-2507-q4km"
    const val DISPLAY_NAME = "Qwen3 4B (Q4_K_M)"
    const val FILE_NAME = "Qwen3-4B-Instruct-2507-Q4_K_M.gguf"
    const val DOWNLOAD_URL =
        "https://dl.model-host.example/models/translation/Qwen3-4B-Instruct-2507-Q4_K_M.gguf"

    /** Checksum list published beside [DOWNLOAD_URL]. */
    const val SHA256_SUMS_URL = "https://dl.model-host.example/models/translation/SHA256SUMS.txt"

    /** Exact artefact length. */
    const val BYTES = 2_497_281_120L

    /** SHA-256 of the complete artefact. */
    const val SHA256 = "3605803b982cb64aead44f6c1b2ae36e3acdb41d8e46c8a94c6533bc4c67e597"

    /** Below this total memory [JudgeModelGate] reports low memory. */
    const val MINIMUM_MEMORY = 7_000_000_000L

    const val FOLDER = "models"

    fun file(directory: File): File = File(directory, FILE_NAME)

    fun isInstalled(directory: File): Boolean {
        val installed = file(directory)
        // Only the length is checked, never the digest, so this call never reads the file's
        // contents.
        return installed.isFile && installed.length() == BYTES
    }

    /** Lower-case hex digest of the line naming [name], or null when the sums omit it. */
    fun digestIn(sums: String, name: String = FILE_NAME): String? = sums
        .lineSequence()
        .map { it.trim().split(Regex("\\s+"), limit = 2) }
        .firstOrNull { it.size == 2 && it[1].trimStart('*') == name }
        ?.get(0)
        ?.lowercase()

    /** Full-file SHA-256 in one-MiB slices: a 2.5 GiB artefact never touches the heap whole. */
    fun sha256(file: File, onProgress: (Long) -> Unit = {}): String {
        val digest = MessageDigest.getInstance("SHA-256")
        val slice = ByteArray(1 shl 20)
        var read = 0L
        file.inputStream().use { input ->
            while (true) {
                val count = input.read(slice)
                if (count < 0) break
                digest.update(slice, 0, count)
                read += count
                // The count is cumulative after each slice, e.g. 1,048,576 and then 2,097,152.
                onProgress(read)
            }
        }
        // Each byte becomes two lower-case hex digits, so the result has 64 characters, lower case
        // like digestIn.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }
}
