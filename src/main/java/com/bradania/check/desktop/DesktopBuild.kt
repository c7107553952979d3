/*
 * Compile-time constants for the desktop build: version and build identifiers, observability keys,
 * and a debug flag.
 */
package com.bradania.check.desktop

// Build constants for the desktop target.
object DesktopBuild {
    const val VERSION: String = "1.0.0"
    const val BUILD: String = "1"
    const val TELEMETRYDECK_APP_ID: String = "YOUR-TELEMETRYDECK-APP-ID"
    /**
     * Crash reporting validates this through a DSN guard and skips Sentry setup if it is rejected.
     */
    const val SENTRY_DSN: String = "https://public-key@sentry.example/0"
    const val OBSERVABILITY_DEBUG: Boolean = false
}
