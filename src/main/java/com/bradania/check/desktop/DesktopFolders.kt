package com.bradania.check.desktop

import com.bradania.check.app.AppPaths
import java.io.File

/**
 * Where the desktop app keeps its two folders, resolved per OS.
 *
 *  - Windows: `%APPDATA%\Rectoly Check` (configuration) and
 *    `%LOCALAPPDATA%\Rectoly Check` (data).
 *  - macOS: `~/Library/Application Support/com.bradania.check.desktop`, its
 *    settings and its models together, under the bundle identifier.
 *  - otherwise (Linux and any other Unix): the XDG base directories,
 *    `$XDG_CONFIG_HOME/bradania-check` and `$XDG_DATA_HOME/bradania-check`,
 *    falling back to `~/.config` and `~/.local/share` when those are unset or blank.
 *
 * The OS, home folder and environment are parameters, so they can be supplied
 * explicitly instead of read from this machine.
 */
data class DesktopFolders(val config: File, val data: File) {

    /**
     * On macOS config and data are one folder, so all three paths coincide there.
     */
    val paths: AppPaths
        /**
         * config/data/cache for [AppPaths]; the cache folder is the data folder too.
         */
        get() = AppPaths(config = config, data = data, cache = data)

    /**
     * Where models are kept, inside the data folder.
     */
    val models: File
        get() = File(data, "models")

    companion object {
        // os must be exactly "windows" or "macos"; any other value takes the XDG layout. Blank env
        // values count as unset, so an empty APPDATA falls back under home.
        fun forThisPc(
            os: String = desktopOs(),
            home: File = File(System.getProperty("user.home")),
            env: (String) -> String? = System::getenv,
        ): DesktopFolders = when (os) {
            "windows" -> DesktopFolders(
                config = File(env.dir("APPDATA") ?: File(home, "AppData/Roaming"), "Bradania Check"),
                data = File(env.dir("LOCALAPPDATA") ?: File(home, "AppData/Local"), "Bradania Check"),
            )
            "macos" -> {
                // The environment is not read here, and config equals data, so models sits beside
                // the settings.
                val shared = File(home, "Library/Application Support/com.bradania.check.desktop")
                DesktopFolders(config = shared, data = shared)
            }
            else -> DesktopFolders(
                config = File(env.dir("XDG_CONFIG_HOME") ?: File(home, ".config"), "bradania-check"),
                data = File(env.dir("XDG_DATA_HOME") ?: File(home, ".local/share"), "bradania-check"),
            )
        }

        /** The directory named by the env var, or null when unset or blank. */
        private fun ((String) -> String?).dir(name: String): File? =
            invoke(name)?.takeIf { it.isNotBlank() }?.let(::File)
    }
}
