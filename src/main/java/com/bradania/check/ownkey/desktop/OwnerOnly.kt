package com.bradania.check.ownkey.desktop

import java.io.File
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.FileSystems
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.FileAttribute
import java.nio.file.attribute.PosixFilePermission
import java.nio.file.attribute.PosixFilePermissions

internal object OwnerOnly {

    /** `true` when the default file system supports POSIX attributes, so that
     *  files can be given an owner-only mode. */
    val posix: Boolean
        get() = "posix" in FileSystems.getDefault().supportedFileAttributeViews()

    private val ownerOnlyMode: FileAttribute<Set<PosixFilePermission>> =
        PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------"))

    /** Replaces a file's contents so that the file is never visible while it is
     *  only partially written. The data is written to a private temporary
     *  file in the same directory and then moved over the target, atomically
     *  where the file system supports it. */
    fun writeWhole(file: File, bytes: ByteArray) {
        val directory = file.absoluteFile.parentFile.also { it.mkdirs() }
        val temporary = if (posix) {
            // The temporary file sits in the target's directory so the move below stays within one
            // file system. On POSIX it is created with the owner-only mode from the start.
            Files.createTempFile(directory.toPath(), ".${file.name}", ".tmp", ownerOnlyMode)
        } else {
            Files.createTempFile(directory.toPath(), ".${file.name}", ".tmp")
        }
        try {
            Files.write(temporary, bytes)
            try {
                Files.move(
                    temporary,
                    file.toPath(),
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE,
                )
            } catch (_: AtomicMoveNotSupportedException) {
                // The fallback still replaces the target, but not atomically.
                Files.move(temporary, file.toPath(), StandardCopyOption.REPLACE_EXISTING)
            }
        } finally {
            // After a successful move the temporary path no longer exists, so this only removes
            // leftovers from a failed write or move.
            Files.deleteIfExists(temporary)
        }
    }

    /** Creates a file that must not exist yet. The owner-only mode is applied
     *  with the creation of the file itself. */
    fun create(file: File, bytes: ByteArray) {
        file.absoluteFile.parentFile.also { it.mkdirs() }
        if (posix) {
            // Fails if the file already exists, so nothing is overwritten.
            Files.createFile(file.toPath(), ownerOnlyMode)
        } else {
            Files.createFile(file.toPath())
        }
        file.writeBytes(bytes)
    }

    /** `true` when the file has any permission beyond reads and writes by the
     *  owner. */
    fun othersCanReach(file: File): Boolean {
        // Without POSIX attributes there is no mode to check, so this always reports false.
        if (!posix) return false
        val allowed = setOf(PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE)
        // Any extra bit counts, including the owner's execute bit.
        return (Files.getPosixFilePermissions(file.toPath()) - allowed).isNotEmpty()
    }
}
