package com.bradania.check.app

import kotlinx.serialization.Serializable

/**
 * One platform's entry of the update manifest: the version and build floors below which the app
 * must update, the latest ones it may update to, where the update is, and the required-update
 * message by language id. Absent fields decode as null.
 */
@Serializable
data class AppUpdateInfo(
    val minimumVersion: String? = null,
    val latestVersion: String? = null,
    val minimumBuild: Int? = null,
    val latestBuild: Int? = null,
    val url: String? = null,
    val messages: Map<String, String> = emptyMap(),
) {
    /** The required-update message for [languageId], or null to show the default text. */
    fun messageFor(languageId: String): String? = messages[languageId]?.takeIf { it.isNotBlank() }

    companion object {
        private val VERSION = Regex("""\d+(\.\d+)*""")

        /** Dotted numbers only: "1", "1.2", "1.2.3". */
        fun isVersion(text: String): Boolean = VERSION.matches(text)

        /** Compares dotted versions part by part; a missing part counts as 0, so "1.2" equals "1.2.0". */
        fun compareVersions(a: String, b: String): Int {
            val x = a.split('.').map { it.toLongOrNull() ?: 0L }
            val y = b.split('.').map { it.toLongOrNull() ?: 0L }
            for (i in 0 until maxOf(x.size, y.size)) {
                val c = x.getOrElse(i) { 0L }.compareTo(y.getOrElse(i) { 0L })
                if (c != 0) return c
            }
            return 0
        }
    }
}
