/*
 * Builds the desktop Platform. It fixes the client info, observability pieces, preferred languages
 * and prefs, chooses between the fake and the native engine, and takes stores and hooks from the
 * DesktopParts that DesktopWiring builds. Callbacks passed into that build read storeSignal and
 * texts only when they run, so later replacements of those vars take effect. Several overrides are
 * getters that call into parts on every read. forThisPc decides release mode, parses launch
 * options, optionally resets data and then constructs the platform.
 */
package com.bradania.check.desktop

import com.bradania.check.app.AppLanguage
import com.bradania.check.app.AppPaths
import com.bradania.check.app.CheckEngine
import com.bradania.check.app.ClientInfo
import com.bradania.check.app.CrashScrubber
import com.bradania.check.app.DriverEngine
import com.bradania.check.app.FakeEngine
import com.bradania.check.app.Http
import com.bradania.check.app.JudgeModelGate
import com.bradania.check.app.LocalModelStore
import com.bradania.check.app.OwnKeyKeyTester
import com.bradania.check.app.Prefs
import com.bradania.check.app.PurchaseStore
import com.bradania.check.app.SecretStore
import com.bradania.check.app.TelemetrySink
import com.bradania.check.app.Texts
import com.bradania.check.app.UrlConnectionHttp
import com.bradania.check.core.CheckCoreNative
import com.bradania.check.engine.CheckCoreCall
import com.bradania.check.ui.CrashReporting
import com.bradania.check.ui.LaunchOptions
import com.bradania.check.ui.Licenses
import com.bradania.check.ui.Platform
import java.awt.Desktop
import java.awt.Frame
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import java.io.File
import java.net.URI
import java.util.Locale
import kotlinx.coroutines.CoroutineScope

class DesktopPlatform(
    override val launch: LaunchOptions,
    override val isRelease: Boolean,
    val folders: DesktopFolders,
    private val scope: CoroutineScope,
    private val env: (String) -> String? = System::getenv,
    /** Enables telemetry and crash reporting. */
    observability: Boolean = true,
    private val onQuit: (() -> Unit)? = null,
    /** Folder chooser used by [DesktopDocuments]; defaults to the system dialog. */
    chooser: DesktopDocuments.Chooser = DesktopDocuments.SystemChooser,
) : Platform {

    override val client = ClientInfo(desktopOs(), DesktopBuild.VERSION, DesktopBuild.BUILD)
    override val name = "desktop"
    override val sideload = true
    override val textVariant = "desktop"
    override val asksForTrailFolder = false
    override val acceptsDrop = true

    /**
     * The literal is never blank, so the id is non-null exactly when observability is on. Debug
     * mode additionally needs a non-release build and the variable set to exactly "1".
     */
    override val telemetryDeckAppId: String? = "TELEMETRY_DECK_APP_ID".takeIf {
        it.isNotBlank() && observability
    }
    override val observabilityDebug: Boolean =
        observability && !isRelease && env("BRADANIA_CHECK_OBSERVABILITY_DEBUG") == "1"
    override val telemetrySink: TelemetrySink? =
        if (observability) DesktopTelemetryDeck(client) else null
    override val crashReporting: CrashReporting? =
        if (observability) DesktopCrashReporting(client, isRelease, observabilityDebug) else null

    override val http: Http = UrlConnectionHttp()

    /**
     * Candidates are taken in priority order, and distinct keeps the first occurrence of each. For
     * example, LANGUAGE=de_DE:fr with LANG=C.UTF-8 adds de-DE and fr after the two JVM tags, while
     * C is filtered out.
     */
    override val languages = buildList {
        add(Locale.getDefault(Locale.Category.DISPLAY).toLanguageTag())
        add(Locale.getDefault().toLanguageTag())
        env("LANGUAGE")?.split(':')?.forEach { add(posixTag(it)) }
        listOf("LC_ALL", "LC_MESSAGES", "LANG").mapNotNull(env).forEach { add(posixTag(it)) }
    }
        .filter { it.isNotBlank() && it != "und" && it != "C" && it != "POSIX" }
        .distinct()

    override val prefs: Prefs = FilePrefs(File(folders.config, "settings.properties"))
    override val paths: AppPaths = folders.paths

    /** Runs the fake engine: requested at launch, or no native core found outside a release. */
    val demo = launch.fakeEngine || (
        !isRelease && CheckCoreNative.locate() == null
        )

    /** Receives store events; does nothing until replaced. */
    @Volatile
    var storeSignal: (event: String, params: Map<String, String>) -> Unit = { _, _ -> }

    /**
     * texts is assigned only after parts is built, so the language callback must not be invoked
     * while DesktopWiring.parts runs.
     */
    private val parts = DesktopWiring.parts(
        DesktopParts.Input(
            launch = launch,
            isRelease = isRelease,
            demo = demo,
            folders = folders,
            scope = scope,
            client = client,
            env = env,
            openUrl = ::openUrl,
            storeSignal = { event, params -> storeSignal(event, params) },
            language = { texts().language.id },
        ),
    )

    override val physicalMemory: Long = parts.physicalMemory

    /**
     * In the native case the first gate requires the judge model to be offered for the current
     * region and the engine to load. The second gate allows only non-mainland use. Both read
     * isMainland and judgeEngineLoads afresh each time they are called.
     */
    override val engine: CheckEngine = if (demo) FakeEngine()
    else DriverEngine(
        com.bradania.check.engine.CheckEngine(CheckCoreCall(CheckCoreNative::call)),
        parts.tools(
            { JudgeModelGate.isOffered(launch.mainland || isMainland, sideload) && judgeEngineLoads },
            { !launch.mainland && !isMainland },
        ),
    )

    override val purchases: PurchaseStore = parts.purchases
    override val models: LocalModelStore = parts.models
    override val ownKeySecrets: SecretStore = parts.ownKeySecrets
    override val ownKeyTester: OwnKeyKeyTester? = parts.ownKeyTester

    /** Main window, used as the parent of the document dialogs. */
    @Volatile
    var window: Frame? = null

    @Volatile
    var texts: () -> Texts = {
        // Texts for the preferred languages, in the desktop variant.
        Texts.forLanguages(languages).withVariant(textVariant)
    }

    override val documents = DesktopDocuments({ window }, { texts() }, chooser)

    /**
     * Every URL passed to openUrl is recorded here, even when openBrowser is false. Writes go
     * through synchronized(opened).
     */
    val opened = mutableListOf<String>()

    var openBrowser = true

    override val quit: (() -> Unit)? get() = onQuit
    override fun licenseComponents(modelOffered: Boolean): List<Licenses.Component> =
        DesktopLicenses.components(modelOffered)
    override val judgeEngineLoads get() = parts.judgeEngineLoads()
    override val isMainland: Boolean get() = parts.isMainland()
    override val isOnline: Boolean? = null

    fun start() = parts.start()

    suspend fun resumed() = parts.resumed()

    override fun trailSaved(trail: String) = parts.trailSummary(trail)

    override fun trailSummaryGone(manuscriptId: String) = parts.removeTrailSummary(manuscriptId)

    /** Records the URL and, if enabled, opens it in the browser. */
    override fun openUrl(url: String) {
        synchronized(opened) { opened.add(url) }
        if (!openBrowser) return
        // On Linux xdg-open is tried first; Desktop.browse is the fallback.
        if (client.os == "linux") runCatching {
            // The return inside onSuccess leaves openUrl itself, so Desktop.browse is tried only
            // if starting xdg-open throws. A started process does not show that a browser opened.
            // Failures from browse are ignored.
            ProcessBuilder("xdg-open", url).redirectErrorStream(true).start()
        }.onSuccess { return }
        runCatching { Desktop.getDesktop().browse(URI(url)) }
    }

    override fun copyToClipboard(text: String) {
        // Failures, e.g. when no clipboard is available, are ignored.
        runCatching {
            Toolkit.getDefaultToolkit().systemClipboard
                .setContents(StringSelection(text), null)
        }
    }

    override fun setAppLanguage(language: AppLanguage?) =
        super.setAppLanguage(language)

    companion object {
        fun forThisPc(
            args: List<String>,
            scope: CoroutineScope,
            onQuit: () -> Unit,
        ): DesktopPlatform {
            // Packaged (jpackage) builds count as releases.
            val release = System.getProperty("jpackage.app-path") != null
            // Release builds ignore both the command-line args and the BRADANIA_CHECK_LAUNCH
            // variable.
            val launch = when {
                release -> LaunchOptions.NONE
                else -> DesktopLaunch.parse(args, System.getenv("BRADANIA_CHECK_LAUNCH"))
            }
            val folders = DesktopFolders.forThisPc()
            // The reset runs before the platform, and with it FilePrefs, is created over these
            // folders.
            if (launch.reset) reset(folders)
            CrashScrubber.scrub("")
            return DesktopPlatform(launch, release, folders, scope, onQuit = onQuit)
        }

        /** Deletes the config folder and all data except the downloaded models. */
        fun reset(folders: DesktopFolders) {
            folders.config.deleteRecursively()
            // listFiles returns null when the data folder is missing, and orEmpty turns that into
            // nothing to delete.
            folders.data.listFiles().orEmpty()
                .filter { it.name != "models" }
                .forEach { it.deleteRecursively() }
        }

        /**
         * Turns a POSIX locale such as `de_DE.UTF-8` into a language tag such as `de-DE`,
         * dropping the codeset and the modifier.
         */
        fun posixTag(value: String) = value.substringBefore('.').substringBefore('@').replace('_', '-')
    }
}

/**
 * 由 os.name 归类桌面系统：windows、macos，其余视为 linux。
 */
fun desktopOs(osName: String = System.getProperty("os.name").orEmpty()): String {
    // For example, "Mac OS X" becomes macos and "Windows 11" becomes windows. FreeBSD or an empty
    // name falls through to linux.
    val n = osName.lowercase()
    return when {
        n.startsWith("windows") -> "windows"
        n.startsWith("mac") -> "macos"
        else -> "linux"
    }
}
