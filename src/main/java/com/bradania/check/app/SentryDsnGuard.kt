package com.bradania.check.app

/**
 * Refusal to start Sentry on a release build whose DSN project is not one of the
 * two pinned ones. Debug builds start unconditionally.
 */
object SentryDsnGuard {

    // SHA-256 of the normalized Android project.
    const val EXPECTED_ANDROID_PROJECT_DIGEST =
        "f23a1db501358fcc1bccd3826936e9fe8163003ffd2c5f5e6519d51c12363e41"

    // SHA-256 of the normalized desktop project.
    const val EXPECTED_DESKTOP_PROJECT_DIGEST =
        "828ffa62fa0f575df295481026993e9e4970434ee85329852eda41c249d264c8"

    /**
     * The gate. Debug, and a release whose project is one of the pinned ones,
     * start; anything else does not.
     */
    fun mayStart(dsn: String, isRelease: Boolean, desktop: Boolean = false): Boolean =
        !isRelease || if (desktop) isChecksDesktop(dsn) else isChecksAndroid(dsn)

    fun isChecksAndroid(dsn: String): Boolean =
        sha256(project(dsn)) == EXPECTED_ANDROID_PROJECT_DIGEST

    /**
     * The two digests differ, so a project that passes the Android check fails this one and is
     * refused on a desktop release.
     */
    fun isChecksDesktop(dsn: String): Boolean =
        sha256(project(dsn)) == EXPECTED_DESKTOP_PROJECT_DIGEST

    /**
     * The DSN without whitespace, scheme, userinfo and trailing slashes, lowercased.
     */
    fun project(dsn: String): String =
        dsn.filterNot(Char::isWhitespace)
            .replace(Regex("""^[A-Za-z]+://"""), "")
            // The userinfo is the public key.
            .replace(Regex("""^[^@/]*@"""), "")
            .replace(Regex("""/+$"""), "")
            .lowercase()
}
