package com.bradania.check.desktop

/**
 * 由 os.name 归类桌面系统：windows、macos，其余视为 linux。
 */
fun desktopOs(osName: String = System.getProperty("os.name").orEmpty()): String {
    // Lowercased so "Windows 11" and "Mac OS X" match. Any unrecognised name, including an empty
    // one, becomes linux.
    val n = osName.lowercase()
    return when {
        n.startsWith("windows") -> "windows"
        n.startsWith("mac") -> "macos"
        else -> "linux"
    }
}
