package com.bradania.check.desktop.family

import com.bradania.check.engine.CatalogInput
import com.bradania.check.store.LicenceVerifier
import com.bradania.family.Catalogue
import com.bradania.family.CheckTextRequest
import com.bradania.family.CheckTrailSummary
import com.bradania.family.FamilyEdition
import com.bradania.family.FamilyLayout
import java.io.File
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.FileAttribute
import java.nio.file.attribute.PosixFilePermission
import java.nio.file.attribute.PosixFilePermissions
import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The family folder shared by the editions on this PC.
 *
 * It holds the app descriptor of each edition, the owner licences, the
 * readers' catalogues and this edition's trail summaries.
 *
 * Every file is written whole: the bytes go to a temporary sibling, which
 * is then moved over the target, atomically where the filesystem allows.
 * Private files get owner-only permissions from creation on where POSIX
 * permissions are supported.
 */
class DesktopFamilyFolder(val dir: File) {

    /** This edition's own subfolder. */
    val checkDir: File get() = File(dir, "check")

    /** Publishes this edition's app descriptor and returns whether it was written. */
    fun writeApp(version: String, now: Instant = Instant.now()): Boolean {
        val ourDescriptor = appName(EDITION)
        val descriptor = buildJsonObject {
            put("edition", EDITION)
            put("version", version)
            // Fractional seconds are dropped, so the ISO-8601 text ends at whole seconds.
            put("writtenAt", now.truncatedTo(ChronoUnit.SECONDS).toString())
        }.toString()
        val target = File(dir, ourDescriptor)
        // Not owner-only, so other editions can read the descriptor.
        return write(target, descriptor, ownerOnly = false)
    }

    /** The editions that have published an app descriptor in this folder. */
    fun installedEditions(): Set<String> =
        (dir.listFiles() ?: emptyArray())
            .mapNotNull { APP.matchEntire(it.name)?.groupValues?.get(1) }
            .toSet()

    /** This PC's verified licence, kept in [checkDir]. */
    val ownCheckLicence: File get() = File(checkDir, "owner-check.license")

    /** This PC's bought licence, published under this edition's owner name. */
    val ownRootLicence: File get() = File(dir, ownerName(EDITION))

    /**
     * Writes or removes both own licences. A file is only rewritten when
     * its content differs from the licence.
     */
    fun syncOwnLicence(verified: String?, bought: String?) {
        sync(ownCheckLicence, verified)
        sync(ownRootLicence, bought)
    }

    private fun sync(file: File, licence: String?) {
        // Null and empty both mean no licence, so the file is removed.
        if (licence.isNullOrEmpty()) {
            // Removal is best effort; failures are ignored.
            if (file.exists()) runCatching { Files.deleteIfExists(file.toPath()) }
            return
        }
        if (file.isFile) {
            // An existing file that cannot be read counts as different and is rewritten.
            val existing = runCatching { file.readText() }.getOrNull()
            if (existing == licence) return
        }
        write(file, licence, ownerOnly = true)
    }

    /**
     * A licence published for [edition], untrusted. Returns null when there
     * is none, it is too large, empty or cannot be read. Trust is decided by
     * signature: see [verifiedOtherLicences].
     */
    fun otherLicence(edition: String): String? =
        runCatching {
            // The size is checked before reading so an oversized file is never loaded.
            // Whitespace-only content trims to empty and counts as none.
            File(dir, ownerName(edition))
                .takeIf { it.isFile && it.length() <= MAX_LICENCE_BYTES }
                ?.readText()
                ?.trim()
                ?.takeIf(String::isNotEmpty)
        }.getOrNull()

    /**
     * The published licences of the proof editions, paired with their
     * edition, kept only when the verifier finds that same edition bought
     * with them.
     */
    fun verifiedOtherLicences(verifier: LicenceVerifier): List<Pair<String, String>> =
        PROOF_EDITIONS.mapNotNull { edition ->
            otherLicence(edition)?.let { licence ->
                if (verifier.boughtProEdition(licence) == edition) edition to licence else null
            }
        }

    /**
     * The readers' catalogues from the latex subfolder, each read
     * independently: one broken file never hides another. A file bigger
     * than [MAX_CATALOGUE_BYTES] or one that does not decode is skipped.
     */
    fun catalogues(): List<CatalogInput> =
        READER_EDITIONS.mapNotNull { edition ->
            val name = FamilyLayout.catalogue(edition)
            val file = File(File(dir, "latex"), name)
            runCatching {
                // A missing or oversized file yields null and is dropped by mapNotNull, like a
                // decode failure.
                if (!file.isFile || file.length() > MAX_CATALOGUE_BYTES) return@runCatching null
                val text = file.readText()
                // The decoded catalogue is discarded: decoding only rejects files that do not
                // parse, and the raw text is what is kept.
                Catalogue.decode(text)
                CatalogInput(text, name)
            }.getOrNull()
        }.sortedBy { it.name }

    /** Where trail summaries are published, one JSON file per manuscript id. */
    val trailsDir: File get() = File(checkDir, "trails")

    /**
     * Writes one manuscript summary, returning the id it was stored under,
     * or null when the input is not a decodable summary with a valid id or
     * the write failed.
     */
    fun writeTrailSummary(summary: String): String? {
        val id = runCatching { CheckTrailSummary.decode(summary).manuscript.id }.getOrNull()
            ?: return null
        // The id becomes a file name, so only ids accepted by CheckTextRequest.isId are used.
        if (!CheckTextRequest.isId(id)) return null
        return if (write(File(trailsDir, "$id.json"), summary, ownerOnly = true)) id else null
    }

    /** Deletes the summary of a manuscript, if there is one. */
    fun removeTrailSummary(manuscriptId: String) {
        // The same check as on writing, so an id that could never have been written deletes
        // nothing.
        if (!CheckTextRequest.isId(manuscriptId)) return
        runCatching { Files.deleteIfExists(File(trailsDir, "$manuscriptId.json").toPath()) }
    }

    /** The manuscripts this PC has published a summary for. */
    fun trailSummaryIds(): Set<String> =
        (trailsDir.listFiles() ?: emptyArray())
            .mapNotNull { file ->
                val id = file.name.removeSuffix(".json")
                // The suffix check is needed because removeSuffix leaves names without ".json"
                // unchanged, so a file "abc" would otherwise yield the id "abc".
                id.takeIf { file.name.endsWith(".json") && CheckTextRequest.isId(it) }
            }
            .toSet()

    /** Writes [text] to [file] whole and returns whether it landed. Failures are reported, not thrown. */
    internal fun write(file: File, text: String, ownerOnly: Boolean): Boolean =
        writeWhole(file, text, ownerOnly)

    companion object {
        /** The edition this app is. */
        val EDITION: String = FamilyEdition.CHECK.id

        /** The editions whose published licences are checked in [verifiedOtherLicences]. */
        val PROOF_EDITIONS: List<String> = listOf(
            FamilyEdition.ZOTERO, FamilyEdition.MENDELEY,
            FamilyEdition.READ, FamilyEdition.LATEX
        ).map(FamilyEdition::id)

        /** File name of an edition's app descriptor. */
        fun appName(edition: String): String = "app-$edition.json"

        /** File name of an edition's published owner licence. */
        fun ownerName(edition: String): String = "owner-$edition.license"

        /** Matches app descriptor file names, capturing the edition. */
        private val APP = Regex("app-([a-z0-9]+)\\.json")

        /** The editions whose catalogues are read. */
        val READER_EDITIONS: List<String> = listOf(
            FamilyEdition.ZOTERO, FamilyEdition.MENDELEY, FamilyEdition.READ
        ).map(FamilyEdition::id)

        /** Read and write for the owner and nothing else. */
        val OWNER_FILE: Set<PosixFilePermission> = PosixFilePermissions.fromString("rw-------")

        // Owner-only for directories; the x bit is needed to enter them.
        val OWNER_DIRECTORY: Set<PosixFilePermission> = PosixFilePermissions.fromString("rwx------")

        /** Whether the filesystem of [path] supports POSIX permissions. */
        internal fun posix(path: Path): Boolean =
            path.fileSystem.supportedFileAttributeViews().contains("posix")

        /**
         * Writes [text] to [file] whole and returns whether it landed. A
         * temporary sibling is filled first and then moved onto the name,
         * so a reader sees the complete old file or the complete new one.
         * With [ownerOnly] on a POSIX filesystem the file is owner-only
         * from its creation on.
         */
        internal fun writeWhole(file: File, text: String, ownerOnly: Boolean): Boolean =
            runCatching {
                // A file with no parent throws here, and runCatching turns that into false.
                val directory = file.parentFile!!
                createOwnerOnlyDirectories(directory)
                val folder = directory.toPath()
                val posix = posix(folder)
                // The temporary sits in the target's own directory so the move stays on one
                // filesystem, which an atomic move needs. Its name starts with a dot and ends in
                // ".tmp", so neither APP nor the ".json" check in trailSummaryIds picks it up.
                val temporary = Files.createTempFile(
                    folder, ".${file.name}", ".tmp",
                    *(if (ownerOnly && posix) arrayOf(PosixFilePermissions.asFileAttribute(OWNER_FILE))
                    else emptyArray<FileAttribute<*>>())
                )
                try {
                    Files.write(temporary, text.toByteArray(Charsets.UTF_8))
                    try {
                        Files.move(
                            temporary, file.toPath(),
                            StandardCopyOption.REPLACE_EXISTING,
                            StandardCopyOption.ATOMIC_MOVE
                        )
                    } catch (_: AtomicMoveNotSupportedException) {
                        // Without atomic moves the file is replaced with a plain move.
                        Files.move(temporary, file.toPath(), StandardCopyOption.REPLACE_EXISTING)
                    }
                } finally {
                    // After a successful move the temporary no longer exists, so this only removes
                    // a leftover when the write or either move threw.
                    Files.deleteIfExists(temporary)
                }
                // Permissions are set again on the final name so it ends exactly rw-------. A
                // failure here reports false even though the new content is already in place.
                if (ownerOnly && posix) Files.setPosixFilePermissions(file.toPath(), OWNER_FILE)
                true
            }.getOrDefault(false)

        /**
         * Creates [dir] and its missing parents owner-only where POSIX
         * permissions are supported, and plainly otherwise or when that
         * fails.
         */
        internal fun createOwnerOnlyDirectories(dir: File) {
            // An existing directory is left as it is; its permissions are not tightened.
            if (dir.isDirectory) return
            val path = dir.toPath()
            if (!posix(path)) {
                dir.mkdirs()
                return
            }
            // If mkdirs also fails, the following createTempFile throws and writeWhole returns
            // false.
            runCatching { Files.createDirectories(path, PosixFilePermissions.asFileAttribute(OWNER_DIRECTORY)) }
                .onFailure { dir.mkdirs() }
        }

        /**
         * The default family folder for [os], resolved from the given home
         * and environment rather than the ones this JVM runs with.
         */
        fun location(
            os: DesktopOs,
            home: File,
            env: (String) -> String? = { System.getenv(it) }
        ): File = when (os) {
            DesktopOs.WINDOWS ->
                File(File(env("APPDATA")?.takeUnless { it.isBlank() } ?: File(home, "AppData/Roaming").path, "Bradania"), "family")
            DesktopOs.MACOS ->
                File(home, "Library/Application Support/Bradania/family")
            DesktopOs.LINUX ->
                File(File(env("XDG_DATA_HOME")?.takeUnless { it.isBlank() } ?: File(home, ".local/share").path, "bradania"), "family")
        }

        /** The macOS folder [forThisPc] uses, relative to the home directory. */
        const val MAC_DEVELOPMENT = "Library/Application Support/Bradania Check PC (development)/family"

        /**
         * The folder for this PC. A non-blank `check.familyDir` property
         * overrides it; otherwise macOS uses [MAC_DEVELOPMENT] and the other
         * systems [location].
         */
        fun forThisPc(
            os: DesktopOs = DesktopOs.current,
            home: File = File(System.getProperty("user.home")),
            property: (String) -> String? = { System.getProperty(it) }
        ): DesktopFamilyFolder {
            // A blank property is ignored rather than naming the working directory.
            val overridden = property("check.familyDir")?.takeIf(String::isNotBlank)?.let(::File)
            val target = overridden ?: when (os) {
                // On macOS [location] is not used; the folder is [MAC_DEVELOPMENT] under the home
                // directory.
                DesktopOs.MACOS -> File(home, MAC_DEVELOPMENT)
                else -> location(os, home)
            }
            return DesktopFamilyFolder(target)
        }

        /** Size caps for files read from the folder. */
        const val MAX_LICENCE_BYTES = 64L * 1024

        // 64 MiB, that is 67,108,864 bytes; the licence cap is 64 KiB, 65,536 bytes.
        const val MAX_CATALOGUE_BYTES = 64L * 1024 * 1024
    }
}
