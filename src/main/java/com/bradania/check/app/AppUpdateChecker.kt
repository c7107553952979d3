package com.bradania.check.app

import kotlinx.serialization.json.JsonObject

/**
 * Keeps the app's update decision. The manifest ([source]'s JSON: an [AppUpdateInfo] under each
 * release platform's name, and the mainland own-key config under `mainland`) is cached in [prefs]
 * and asked for again only when [AppUpdatePolicy.isStale] says so.
 */
class AppUpdateChecker(
    private val prefs: Prefs,
    /** The release platform name this build reads from the manifest ([AppUpdate.platform]). */
    private val platform: String,
    private val currentVersion: String,
    private val currentBuild: Int?,
    private val source: suspend () -> String?,
    private val now: () -> Long = System::currentTimeMillis,
) {
    /** A decision forced by [probe]; it stands in for the manifest's. */
    @Volatile private var probed: AppUpdatePolicy.Decision? = null

    private val manifest: JsonObject?
        get() = prefs.string(KEY_MANIFEST)
            ?.let { runCatching { coreJson.parseToJsonElement(it) }.getOrNull() as? JsonObject }

    private val checkedAt: Long? get() = prefs.string(KEY_CHECKED_AT)?.toLongOrNull()

    /** This platform's entry of the cached manifest; null when there is none or it won't decode. */
    val cachedInfo: AppUpdateInfo?
        get() = manifest?.get(platform)
            ?.let { runCatching { coreJson.decodeFromJsonElement(AppUpdateInfo.serializer(), it) }.getOrNull() }

    /** The manifest's mainland own-key config while it is active ([MainlandKeyGate.config]), else null. */
    val mainlandConfig: MainlandKeyConfig?
        get() = MainlandKeyGate.config(MainlandKeyConfig.decode(manifest?.get("mainland")), checkedAt, now())

    /** What to show for the running app. */
    val decision: AppUpdatePolicy.Decision
        get() = probed
            ?: cachedInfo?.let { AppUpdatePolicy.decide(currentVersion, currentBuild, it) }
            ?: AppUpdatePolicy.Decision.NONE

    /** The dismissible notice: a recommended update whose target was not dismissed yet. */
    val notice: AppUpdatePolicy.Decision?
        get() = decision.takeIf {
            it.kind == AppUpdatePolicy.Kind.RECOMMENDED && it.noticeKey != prefs.string(KEY_DISMISSED)
        }

    /** Forces a decision of [kind], whatever the manifest says (the --appUpdate launch flag). */
    fun probe(kind: AppUpdatePolicy.Kind) {
        probed = AppUpdatePolicy.Decision(kind)
    }

    /** Reads the manifest again when the cached one is stale. A failed or unreadable read keeps the cache. */
    suspend fun checkIfStale() {
        if (!AppUpdatePolicy.isStale(checkedAt, now())) return
        val text = source() ?: return
        if (runCatching { coreJson.parseToJsonElement(text) }.getOrNull() !is JsonObject) return
        prefs.putString(KEY_MANIFEST, text)
        prefs.putString(KEY_CHECKED_AT, now().toString())
    }

    /** Hides the notice for [decision]'s target; a newer target shows again. */
    fun dismiss(decision: AppUpdatePolicy.Decision) {
        prefs.putString(KEY_DISMISSED, decision.noticeKey)
    }

    companion object {
        const val KEY_MANIFEST = "appUpdate.manifest"
        const val KEY_CHECKED_AT = "appUpdate.checkedAt"
        const val KEY_DISMISSED = "appUpdate.dismissed"
    }
}
