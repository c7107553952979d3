package com.bradania.check.app

/**
 * Refusal to start telemetry on a release build whose TelemetryDeck app id is not a pinned one,
 * in the manner of [SentryDsnGuard]. Debug builds start unconditionally.
 */
object TelemetryDeckAppIdGuard {

    enum class Verdict { PINNED, UNPINNED }

    /** SHA-256 of the lowercased app ids a release may send to; none is pinned in this tree. */
    val PINNED_APP_ID_DIGESTS: Set<String> = emptySet()

    fun verdict(appId: String): Verdict =
        if (sha256(appId.trim().lowercase()) in PINNED_APP_ID_DIGESTS) Verdict.PINNED else Verdict.UNPINNED

    /** The gate: debug builds start; a release only with a pinned app id. */
    fun mayStart(verdict: Verdict, release: Boolean): Boolean = !release || verdict == Verdict.PINNED
}
