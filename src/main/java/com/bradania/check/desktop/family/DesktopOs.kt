package com.bradania.check.desktop.family

/**
 * The operating system this program runs on, read from the JVM.
 */
enum class DesktopOs(
    /** What the server calls this operating system. */
    val serverName: String,
    /** What the window shows. */
    val displayName: String,
) {
    WINDOWS("windows", "Windows"),
    LINUX("linux", "Linux"),
    MACOS("macos", "macOS");

    companion object {
        /**
         * Classified by prefix of the lowercased `os.name`. Anything not
         * recognized as Windows or macOS is treated as Linux.
         */
        fun of(osName: String): DesktopOs {
            // Lowercasing lets "Windows 11" and "Mac OS X" match the prefixes. An empty name
            // matches neither and gives LINUX.
            val lower = osName.lowercase()
            return when {
                lower.startsWith("windows") -> WINDOWS
                // Both "mac" and "darwin" prefixes map to MACOS.
                lower.startsWith("mac") || lower.startsWith("darwin") -> MACOS
                else -> LINUX
            }
        }

        /** Read once, on first use. */
        val current: DesktopOs by lazy { of(System.getProperty("os.name") ?: "") }
    }
}
