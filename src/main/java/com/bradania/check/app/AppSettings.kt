package com.bradania.check.app

import java.util.UUID

/** The user's stored choices and flags, kept in [prefs]. */
class AppSettings(private val prefs: Prefs) {
    /** The chosen app language; null follows the system languages. */
    var language: AppLanguage?
        get() = prefs.string(LANGUAGE)?.let { id -> AppLanguage.entries.firstOrNull { it.id == id } }
        set(value) = prefs.putString(LANGUAGE, value?.id)

    var welcomeSeen: Boolean
        get() = prefs.bool(WELCOME_SEEN, false)
        set(value) = prefs.putBool(WELCOME_SEEN, value)

    /** The share-usage switch; nothing is sent before the welcome was seen. */
    var shareUsage: Boolean
        get() = prefs.bool(SHARE_USAGE, true)
        set(value) = prefs.putBool(SHARE_USAGE, value)

    /** Whether references are looked up online. */
    var lookUpOnline: Boolean
        get() = prefs.bool(LOOK_UP_ONLINE, true)
        set(value) = prefs.putBool(LOOK_UP_ONLINE, value)

    /** Whether the installed local model judges. */
    var useModel: Boolean
        get() = prefs.bool(USE_MODEL, true)
        set(value) = prefs.putBool(USE_MODEL, value)

    /** A random id for this install, made on first use and kept. */
    val analyticsId: String
        @Synchronized get() = prefs.string(ANALYTICS_ID)
            ?: UUID.randomUUID().toString().also { prefs.putString(ANALYTICS_ID, it) }

    private companion object {
        const val LANGUAGE = "language"
        const val WELCOME_SEEN = "welcomeSeen"
        const val SHARE_USAGE = "shareUsage"
        const val LOOK_UP_ONLINE = "lookUpOnline"
        const val USE_MODEL = "useModel"
        const val ANALYTICS_ID = "analyticsId"
    }
}
