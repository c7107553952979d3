package com.bradania.check.ownkey.desktop

import com.bradania.check.ownkey.SecretStore
import java.io.File
import java.util.concurrent.ConcurrentHashMap

/**
 * Keeps secrets in the operating system's vault where one is given and it accepts them,
 * otherwise in an encrypted file. Values that were read or written are memoized.
 */
class DesktopSecrets(
    /** What the operating system will look after, where it offers one. */
    private val vault: Vault?,
    /** Where it goes when it will not. */
    private val file: Vault,
) : SecretStore {

    private val memo = ConcurrentHashMap<String, String>()

    override fun read(name: String): String? {
        memo[name]?.let { return it }
        // Only a null from the vault falls back to the file; an empty string does not, and is
        // reported as absent below.
        val value = vault?.read(name) ?: file.read(name)
        // Empty values count as absent and are never memoized.
        if (value.isNullOrEmpty()) return null
        return value.also { memo[name] = it }
    }

    override fun write(name: String, value: String) {
        // Dropped first so a failed save, which throws below, leaves no old value cached.
        memo.remove(name)
        if (vault != null && vault.write(name, value)) {
            // Any copy left in the file is now stale.
            file.write(name, null)
        } else if (!file.write(name, value)) {
            throw IllegalStateException("the key could not be saved")
        }
        memo[name] = value
    }

    override fun delete(name: String) {
        memo.remove(name)
        // Both places are cleared and their results ignored.
        vault?.write(name, null)
        file.write(name, null)
    }

    companion object {

        const val SERVICE = "com.bradania.check"

        /** Picks the sealer and the vault for the operating system named by [os]. */
        fun forThisPc(
            dir: File,
            os: String = System.getProperty("os.name").lowercase(),
        ): DesktopSecrets {
            // "darwin" contains "win", so it is excluded to keep macOS on the key file.
            val sealer: Sealer = if (os.contains("win") && !os.contains("darwin")) Dpapi else AesKeyFile(File(dir, "secrets.key"))
            // Windows and macOS get no vault; only other systems try SecretTool.
            val vault = if (os.contains("win") || os.contains("mac") || os.contains("darwin")) {
                null
            } else {
                SecretTool(Commands.SYSTEM)
            }
            return DesktopSecrets(
                vault = vault,
                file = SealedFile(File(dir, "secrets.json"), sealer),
            )
        }

        /** Whether the name uses only letters, digits and `._@:-`. */
        internal fun plain(name: String): Boolean = Regex("[A-Za-z0-9._@:-]+").matches(name)
    }
}
