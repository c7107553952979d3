package com.bradania.check.desktop.family

import com.bradania.family.CheckLayout
import com.bradania.family.CheckPaperText
import com.bradania.family.CheckTextAnswer
import com.bradania.family.CheckTextRequest
import java.io.File
import java.nio.file.Files
import java.time.Duration
import java.time.Instant

/**
 * The written-answers side of the family folder: the requests under `text/requests`, and the
 * answers and forms the reader wrote into each edition.
 */
class FamilyTextFolder(private val family: DesktopFamilyFolder) {

    /** `text/requests/` under the check folder. */
    val requestsDir: File get() = File(family.checkDir, "text/requests")

    fun editionDir(edition: String): File = File(family.checkDir, CheckLayout.editionFolder(edition))

    fun write(request: CheckTextRequest): Boolean {
        // The id is validated before it is turned into a path, and an oversized request is refused
        // without writing anything.
        if (!CheckTextRequest.isId(request.id)) return false
        if (request.papers.size > 500) return false
        return family.write(File(family.checkDir, CheckLayout.request(request.id)), request.encode(), true)
    }

    fun requests(): List<CheckTextRequest> =
        requestFiles().mapNotNull { file -> runCatching { CheckTextRequest.decode(file.readText()) }.getOrNull() }
            .sortedWith(compareBy({ it.createdAt }, { it.id }))

    fun removeRequest(id: String) {
        if (!CheckTextRequest.isId(id)) return
        runCatching { Files.deleteIfExists(File(family.checkDir, CheckLayout.request(id)).toPath()) }
    }

    /**
     * Deletes the request files nothing is waiting on anymore — see
     * [CheckTextRequest.hasExpired] for which ones those are; a file that cannot be read counts
     * as expired once it is older than [CheckLayout.REQUEST_LIFETIME]. Returns their ids.
     */
    fun removeExpiredRequests(now: Instant): List<String> =
        requestFiles().mapNotNull { file ->
            val request = runCatching { CheckTextRequest.decode(file.readText()) }.getOrNull()
            val expired = request?.hasExpired(now)
                ?: (Duration.between(Instant.ofEpochMilli(file.lastModified()), now) > CheckLayout.REQUEST_LIFETIME)
            // Only ids whose file this call actually removed are returned; a file already gone
            // makes deleteIfExists return false.
            if (expired && runCatching { Files.deleteIfExists(file.toPath()) }.getOrDefault(false)) {
                file.name.removeSuffix(".json")
            } else null
        }

    private fun requestFiles(): List<File> =
        requestsDir.listFiles { it -> it.isFile && it.name.endsWith(".json") && !it.name.startsWith(".") }
            .orEmpty()
            .sortedBy { it.name }

    /** The reader's manifest of one edition — or nothing. */
    fun answer(edition: String, request: String): CheckTextAnswer? {
        if (!isEditionName(edition) || !CheckTextRequest.isId(request)) return null
        val file = File(family.checkDir, CheckLayout.answer(edition, request))
        val answer = runCatching { if (file.isFile) CheckTextAnswer.decode(file.readText()) else null }
            .getOrNull() ?: return null
        // The manifest names the request and the edition it answers; one that does not is not
        // this request's to show.
        return answer.takeIf { it.request == request && it.edition == edition }
    }

    /**
     * The form as far as the reader got with it, pulled from the folder and verified: it must be
     * the text of the same page and form the item names, with the content hash the manifest
     * advertised. A form that is not there, walks out of the edition, is too large, cannot be
     * decoded, or does not verify is refused.
     */
    fun text(edition: String, item: CheckTextAnswer.Item): Result<Received> {
        val relative = item.file
        val expected = item.ref
        val hash = item.contentSha1
        if (item.status != CheckTextAnswer.Status.READY || relative == null || expected == null || hash == null) {
            return failure(TextFailure.MISSING) // nothing was written
        }
        if (!isEditionName(edition)) return failure(TextFailure.BAD_PATH)
        val run = editionDir(edition)
        val file = resolve(relative, run) ?: return failure(TextFailure.BAD_PATH)
        if (!file.isFile) return failure(TextFailure.MISSING)
        // resolve() only rejects escapes spelled out in the name; a symlink inside the edition
        // could still lead elsewhere, so both sides are compared after canonicalizing. If
        // canonicalizing throws, the file counts as outside.
        val inside = runCatching { file.canonicalFile.toPath().startsWith(run.canonicalFile.toPath()) }.getOrDefault(false)
        if (!inside) return failure(TextFailure.BAD_PATH)
        if (file.length() > 8_388_608L) return failure(TextFailure.TOO_LARGE)
        val json = runCatching { file.readText() }.getOrNull() ?: return failure(TextFailure.MISSING)
        // The length check above avoids reading an oversized file, but the file can change before
        // the read, so the text is checked again. The limit is 8 × 1024 × 1024 = 8_388_608 bytes.
        if (json.toByteArray().size > 8_388_608) return failure(TextFailure.TOO_LARGE)
        val text = runCatching { CheckPaperText.decode(json) }.getOrNull()
            ?: return failure(TextFailure.UNREADABLE_FORM)
        // The form's own ref and recorded hash must both equal the manifest's.
        if (text.ref != expected || text.contentSha1 != hash) return failure(TextFailure.MISMATCH)
        return Result.success(Received(text, edition, json))
    }

    enum class TextFailure { BAD_PATH, MISSING, TOO_LARGE, UNREADABLE_FORM, MISMATCH }

    /** The form, its JSON as read, and the name of the edition it was read out of. */
    data class Received(val text: CheckPaperText, val edition: String, val json: String)

    class TextException(val failure: TextFailure) : Exception(failure.name)

    private fun failure(f: TextFailure): Result<Received> = Result.failure(TextException(f))

    companion object {
        /**
         * Resolves a relative name inside [folder], refusing empty names, absolute paths,
         * backslashes, NUL bytes, colons, and empty, `.`, `..` or hidden segments. A name that
         * escapes the edition directory is not a file in this system, whatever it says.
         */
        fun resolve(file: String, folder: File): File? {
            if (file.isEmpty()) return null
            if (file.startsWith("/") || file.contains('\\') || file.contains('\u0000') || file.contains(':')) return null
            val segments = file.split('/')
            // An empty segment catches "a//b" and a trailing slash, and the dot-prefix rule also
            // covers "." and "..".
            if (segments.any { it.isEmpty() || it == "." || it == ".." || it.startsWith(".") }) return null
            return segments.fold(folder) { acc, segment -> File(acc, segment) }
        }

        /**
         * Only 1–32 lowercase ASCII letters and digits, so an edition name can never hold a
         * separator or dot: "run7" passes, "Run7" and "a/b" do not.
         */
        fun isEditionName(name: String): Boolean = name.length in 1..32 && name.all { it in 'a'..'z' || it in '0'..'9' }
    }
}
