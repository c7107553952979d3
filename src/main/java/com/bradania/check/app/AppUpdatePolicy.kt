package com.bradania.check.app

/**
 * App-update decision logic, pure and stateless.
 * It combines the installed version/build with an [AppUpdateInfo] and
 * decides whether to show no notice, a dismissible "update available"
 * notice, or a required-update notice.
 */
object AppUpdatePolicy {

    /** Minimum interval between update-config reads (6 hours). */
    const val CHECK_INTERVAL_MILLIS: Long = 6 * 60 * 60 * 1000L

    enum class Kind {
        /** No notice — the app is up to date. */
        NONE,
        /** Dismissible "update available" notice. */
        RECOMMENDED,
        /** Required update — the installed app is below the minimum. */
        REQUIRED,
    }

    /**
     * The outcome of comparing the installed app against an [AppUpdateInfo].
     * `version` and `build` carry the target version/build (the highest of
     * latest and minimum); `url` is taken from the info.
     */
    data class Decision(
        val kind: Kind,
        val version: String? = null,
        val build: Int? = null,
        val url: String? = null,
    ) {
        /**
         * Key identifying this decision's target for dismissal persistence,
         * built from the target version and build (missing parts are empty).
         */
        val noticeKey: String
            get() = "${version ?: ""}+${build?.toString() ?: ""}"

        companion object {
            val NONE = Decision(Kind.NONE)
        }
    }

    /**
     * Decides what to show for the running app.
     *
     * @param version The installed `versionName` (e.g. "1.2.3").
     * @param build The installed version code, or null if unavailable.
     * @param info The update bundle to compare against.
     */
    fun decide(version: String, build: Int?, info: AppUpdateInfo): Decision {
        // An installed version that fails the format check never yields a notice, even when its
        // build is below a floor.
        if (!AppUpdateInfo.isVersion(version)) return Decision.NONE

        val minVer = info.minimumVersion
        val latVer = info.latestVersion
        val minBuild = info.minimumBuild
        val latBuild = info.latestBuild

        // Target shown on the notice: the highest of latest and minimum.
        val targetVersion = listOfNotNull(latVer, minVer)
            .maxWithOrNull { a, b -> AppUpdateInfo.compareVersions(a, b) }
        // Stays null whenever the installed build is unknown, so builds then never enter the
        // target or the notice key.
        val targetBuild = build?.let { listOfNotNull(latBuild, minBuild).maxOrNull() }

        // Below the version floor — a build floor applies only when the installed
        // build is known.
        if (isBelow(version, minVer) || isBelowBuild(build, minBuild)) {
            // Checked before the recommended branch, so an app below a floor never gets a
            // dismissible notice.
            return Decision(Kind.REQUIRED, targetVersion, targetBuild, info.url)
        }
        // At/above the floor but behind latest — offer a dismissible notice.
        if (isBelow(version, latVer) || isBelowBuild(build, latBuild)) {
            return Decision(Kind.RECOMMENDED, targetVersion, targetBuild, info.url)
        }
        return Decision.NONE
    }

    /** True when the cached check is missing, expired, or from a future clock. */
    fun isStale(lastCheckedAtMillis: Long?, nowMillis: Long): Boolean {
        val last = lastCheckedAtMillis ?: return true
        // The interval boundary counts as stale: last 0 and now 21,600,000 is stale, but now
        // 21,599,999 is not. A clock set back also forces a fresh read.
        return nowMillis - last >= CHECK_INTERVAL_MILLIS || nowMillis < last
    }

    /**
     * A missing floor or latest version never marks the app as behind.
     */
    private fun isBelow(version: String, other: String?): Boolean =
        other != null && AppUpdateInfo.compareVersions(version, other) < 0

    private fun isBelowBuild(build: Int?, other: Int?): Boolean =
        build != null && other != null && build < other
}
