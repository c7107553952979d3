/*
 * Checks two optional settings, trimming each, and returns the trimmed text or null when it is
 * blank or fails validation.
 */
package com.bradania.check.app

import java.net.URI
import java.util.UUID

object ObservabilityConfig {
    fun validDsn(value: String?): String? {
        val dsn = value?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        val uri = runCatching { URI(dsn) }.getOrNull() ?: return null
        if (uri.scheme != "https" || uri.rawUserInfo.isNullOrEmpty()) return null
        val host = uri.host ?: return null
        if (!host.contains('.')) return null
        return dsn
    }

    fun validAppId(value: String?): String? {
        val appId = value?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        // only the canonical 36-character UUID form is accepted
        runCatching { UUID.fromString(appId) }.getOrNull() ?: return null
        // UUID.fromString also accepts shortened groups such as "1-2-3-4-5", which this length
        // check turns away.
        if (appId.length != 36) return null
        return appId
    }
}
