package com.bradania.check.ui

import com.bradania.check.app.AppLanguage
import com.bradania.check.app.AppPaths
import com.bradania.check.app.CheckEngine
import com.bradania.check.app.ClientInfo
import com.bradania.check.app.Http
import com.bradania.check.app.LocalModelStore
import com.bradania.check.app.OwnKeyKeyTester
import com.bradania.check.app.Prefs
import com.bradania.check.app.PurchaseStore
import com.bradania.check.app.SecretStore
import com.bradania.check.app.TelemetrySink

/**
 * What differs between platforms: window title, where files come from, which behaviors are
 * available, and where the AI model is fetched from.
 */
@Suppress("InterfaceNeverImplemented")
interface Platform {
    /**
     * Members with no body or getter here have no default and each platform must supply them. The
     * rest fall back to null, false, true or a no-op.
     */
    val name: String

    /** The client identity the App declares. */
    val client: ClientInfo

    /** Whether this is an installed release build. */
    val isRelease: Boolean

    /** Whether the installed App is a sideloaded build. */
    val sideload: Boolean

    /** Language tags offered in settings. */
    val languages: List<String>

    val prefs: Prefs
    val paths: AppPaths

    /** The device's physical memory. */
    val physicalMemory: Long

    /** The options the App was launched with. */
    val launch: LaunchOptions
    val engine: CheckEngine
    val purchases: PurchaseStore
    /**
     * Required even where judgeEngineLoads is false. That flag is true by default and says whether
     * a model can be loaded on this device.
     */
    val models: LocalModelStore
    /**
     * Where own-key secrets are kept. ownKeyTester may still be null here, so having this store
     * does not mean this build supports own keys.
     */
    val ownKeySecrets: SecretStore

    /**
     * Tests whether a user's own key works ([OwnKeyKeyTester]). Null when this build does not
     * support own keys.
     */
    val ownKeyTester: OwnKeyKeyTester? get() = null

    /** Whether the device reports a mainland locale and region. */
    val isMainland: Boolean

    /** Whether the judge engine can load a model on this device. */
    val judgeEngineLoads: Boolean get() = true

    val documents: Documents

    /** Whether this device is thought to be online — null = unknown. */
    val isOnline: Boolean?

    fun openUrl(url: String)
    fun copyToClipboard(text: String)

    /** Sets the *app* locale; a no-op by default. */
    fun setAppLanguage(language: AppLanguage?) {}

    /**
     * Required on every platform, while telemetrySink, crashReporting and telemetryDeckAppId below
     * may all be null.
     */
    val http: Http

    /** Where telemetry is sent; null when there is none. */
    val telemetrySink: TelemetrySink? get() = null

    /** Crash reporting; null where the platform has none. */
    val crashReporting: CrashReporting? get() = null

    /** The TelemetryDeck App ID, or null when telemetry is not configured. */
    val telemetryDeckAppId: String? get() = null

    /** Whether debug observability data is sent. */
    val observabilityDebug: Boolean get() = false

    /** The variant of the text engine this platform uses; null when none is needed. */
    val textVariant: String? get() = null

    /** Whether saving a trail asks for a folder with the system folder picker. */
    val asksForTrailFolder get() = true

    /** Whether files can be dropped on the window. */
    val acceptsDrop get() = false

    /**
     * The components of the installed App this platform lists for the Licenses screen, or
     * `null` when it lists none. [modelOffered] is whether the model is offered.
     */
    fun licenseComponents(modelOffered: Boolean): List<Licenses.Component>? = null

    /** Closes the App; null when there is nothing to close. */
    val quit: (() -> Unit)? get() = null

    /**
     * Called when a trail has been composed for saving; returns a saved path for the caller to
     * name, or null (the default) when nothing is saved beside it.
     */
    fun trailSaved(trail: String): String? = null

    /** Drops any summary this platform still holds for the manuscript; a no-op by default. */
    fun trailSummaryGone(manuscriptId: String) {}
}
