package com.bradania.check.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.bradania.check.app.AppLanguage
import com.bradania.check.app.AppSettings
import com.bradania.check.app.AppUpdate
import com.bradania.check.app.AppUpdateChecker
import com.bradania.check.app.AppUpdatePolicy
import com.bradania.check.app.CheckEngine
import com.bradania.check.app.CheckTelemetry
import com.bradania.check.app.FileHealthCache
import com.bradania.check.app.JudgeModelGate
import com.bradania.check.app.LocalModelStore
import com.bradania.check.app.MainlandKeyGate
import com.bradania.check.app.ManuscriptSource
import com.bradania.check.app.MemoryPrefs
import com.bradania.check.app.OwnKeyModel
import com.bradania.check.app.OwnKeyPrivacy
import com.bradania.check.app.OwnKeyProvider
import com.bradania.check.app.OwnKeySettings
import com.bradania.check.app.Paragraph
import com.bradania.check.app.PurchaseState
import com.bradania.check.app.RecentManuscript
import com.bradania.check.app.RecentStore
import com.bradania.check.app.SampleManuscript
import com.bradania.check.app.Texts
import com.bradania.check.app.TrailDecisions
import java.io.File
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The whole app's observable state and the few actions the screens share: navigation, sheets,
 * the chosen language, consent, purchases, updates and the opened manuscript's session.
 *
 *  - `stack` is the pushed destinations; the welcome sits beneath them and is shown while the
 *    flag is unset
 *  - `sheets` is the presented sheets, newest last
 *
 * @property platform the platform seam
 * @property scope the scope the model's background work runs on
 */
public class CheckModel(
    public val platform: Platform,
    public val scope: CoroutineScope,
) {
    /** The user's stored choices and flags. */
    public val settings: AppSettings = AppSettings(platform.prefs)

    /** The recents shelf. */
    public val recents: RecentStore = RecentStore(platform.paths) { id ->
        // A failure to drop the trail summary is ignored.
        runCatching { platform.trailSummaryGone(id) }
    }

    /** The user's own-key settings, the plain part in preferences, the secrets in the host's store. */
    public val ownKeySettings: OwnKeySettings = OwnKeySettings(platform.prefs, platform.ownKeySecrets)

    /** The engine the opened manuscript is judged by. */
    public val engine: CheckEngine get() = platform.engine

    /** The launch options. */
    public val launch: LaunchOptions get() = platform.launch

    /** The cached file health judgments. */
    public val healthCache: FileHealthCache = FileHealthCache(platform.paths.healthCache)

    /** Usage telemetry, sending only while sharing is allowed. */
    public val telemetry: CheckTelemetry = CheckTelemetry(
        sink = platform.telemetrySink,
        appId = platform.telemetryDeckAppId,
        isRelease = platform.isRelease,
        sendingEnabled = platform.isRelease || platform.observabilityDebug,
        user = { settings.analyticsId },
    )

    /** The app update checker. */
    public val updates: AppUpdateChecker = AppUpdateChecker(
        // With an update kind forced at launch, the checker keeps its state in memory only.
        prefs = if (platform.launch.appUpdate != null) MemoryPrefs() else platform.prefs,
        platform = AppUpdate.platform(platform.client.os),
        currentVersion = platform.client.version,
        currentBuild = platform.client.build.toIntOrNull(),
        // check.updateUrl / BRADANIA_CHECK_UPDATE_URL point the check at another server.
        source = AppUpdate.source(
            platform.http,
            AppUpdate.endpoint(System.getProperty("check.updateUrl") ?: System.getenv("BRADANIA_CHECK_UPDATE_URL") ?: AppUpdate.BRADANIA),
            platform.client,
        ),
    )

    /** The resolved language strings, recomposed whenever it changes. */
    public var texts: Texts by mutableStateOf(resolveTexts())
        private set

    /** Whether the welcome is shown. */
    public var showsWelcome: Boolean by mutableStateOf(!settings.welcomeSeen && !launch.skipWelcome)
        private set

    // The whole navigation: which screen is on top, whether the welcome sits beneath it, which
    // sheet is up. All compose state, so the UI updates without anyone messaging it.
    public val stack: SnapshotStateList<Route> = mutableStateListOf()
    public val sheets: SnapshotStateList<Sheet> = mutableStateListOf()

    /** The message for the last failed open, null when there is none. */
    public var openError: String? by mutableStateOf<String?>(null)

    /** The manuscript currently opened, or null when none is. */
    public var session: ManuscriptSession? by mutableStateOf<ManuscriptSession?>(null)
        private set

    /** The purchase state, following the store. */
    public var purchase: PurchaseState by mutableStateOf(platform.purchases.state.value)
        private set

    /** On-device model state, following the model store. */
    public var modelState: LocalModelStore.State by mutableStateOf(platform.models.state.value)
        private set

    /** The current update decision. */
    public var updateDecision: AppUpdatePolicy.Decision by mutableStateOf(updates.decision)
        private set

    /** The update notice, null once dismissed or when there is none. */
    public var updateNotice: AppUpdatePolicy.Decision? by mutableStateOf(updates.notice)
        private set

    /** The passages the user has chosen. */
    public val chosenPassages: SnapshotStateMap<Int, Paragraph> = mutableStateMapOf()

    /** Bumped by [changed], so observers of settings that are not compose state re-run. */
    public var revision: Int by mutableStateOf(0)
        private set

    /**
     * A plain flag, not compose state; only signedIn reads it.
     */
    private var linkAfterSignIn: Boolean = false

    /** Call after any edit to model state an observer waits for. */
    public fun changed() {
        revision += 1
    }

    /** Apply the launch options and start following purchases, models and updates. */
    public fun start() {
        // A launch language overrides the stored choice and is written into settings; without one
        // the stored choice is written back unchanged.
        settings.language = launch.language?.let { AppLanguage.of(it) } ?: settings.language
        // The texts were resolved at construction, before the launch language was applied, so they
        // are resolved again here.
        texts = resolveTexts()
        // Consent is applied before the launch event so that event is only sent when sharing is
        // allowed.
        applySharing()
        telemetry.launched()
        // Purchases and model state start from the flows' current values at construction; these
        // collectors keep them current for as long as the scope lives.
        scope.launch { platform.purchases.state.collect { purchase = it } }
        scope.launch { platform.models.state.collect { modelState = it } }
        // A forced update kind is probed directly; any value other than "required" counts as
        // recommended.
        launch.appUpdate?.let { kind ->
            updates.probe(
                if (kind == "required") AppUpdatePolicy.Kind.REQUIRED else AppUpdatePolicy.Kind.RECOMMENDED,
            )
            refreshUpdate()
        }
        // The stale check runs only on a plain launch, so a probed decision is not replaced and
        // runs with launch options stay off the network.
        if (launch.appUpdate == null && !launchesForTests) {
            scope.launch { cameToFront() }
        }
        if (launch.openSample) {
            // The welcome is finished first so it does not cover the sample, which also marks it
            // seen and reapplies consent.
            if (showsWelcome) finishWelcome()
            openSample()
        }
    }

    /** Whether this is a run with launch options set. */
    private val launchesForTests: Boolean get() = launch != LaunchOptions.NONE

    /** Check for a stale update decision off the main thread, ignoring failures, then republish it. */
    public suspend fun cameToFront() {
        // Any failure of the check is swallowed; the decision and notice are republished either
        // way, on the caller's context.
        withContext(Dispatchers.IO) { runCatching { updates.checkIfStale() } }
        refreshUpdate()
    }

    private fun refreshUpdate() {
        updateDecision = updates.decision
        updateNotice = updates.notice
    }

    public fun dismissUpdateNotice() {
        // Only a shown notice is dismissed; the notice is then re-read from the checker rather
        // than simply cleared.
        updateNotice?.let { updates.dismiss(it) }
        refreshUpdate()
    }

    public fun openUpdate() {
        // The decision's URL is preferred; the notice's URL is the fallback.
        platform.openUrl(
            AppUpdate.target(updateDecision.url ?: updateNotice?.url, platform.client.os, platform.sideload),
        )
    }

    private fun resolveTexts(): Texts {
        val chosen = settings.language
        // An explicit choice still takes its formatting locale from the system languages; with no
        // choice the texts follow the system languages.
        val base = if (chosen != null) {
            Texts.of(chosen, AppLanguage.formattingLocale(chosen, platform.languages))
        } else {
            Texts.forLanguages(platform.languages)
        }
        // The text variant is applied in both cases.
        return base.withVariant(platform.textVariant)
    }

    public fun setLanguage(language: AppLanguage?) {
        settings.language = language
        // The platform is told as well, so the app language outside these texts follows the
        // choice.
        platform.setAppLanguage(language)
        texts = resolveTexts()
    }

    /** Re-resolve the texts after the system languages changed. */
    public fun languagesChanged() {
        texts = resolveTexts()
    }

    /** Whether usage may be shared: in builds that send, once the user opted in and saw the welcome. */
    public val sharingAllowed: Boolean
        get() = CheckTelemetry.sharingAllowed(
            platform.isRelease || platform.observabilityDebug,
            settings.shareUsage,
            settings.welcomeSeen,
        )

    /** Bring the telemetry sink and crash collection to the current consent. */
    public fun applySharing() {
        telemetry.apply(sharingAllowed)
        // Crash collection is optional; when the platform has none, only telemetry is updated.
        platform.crashReporting?.apply(sharingAllowed)
    }

    public fun setShareUsage(on: Boolean) {
        settings.shareUsage = on
        applySharing()
        // Settings are not compose state, so the revision bump is what makes observers re-read
        // them.
        changed()
    }

    public fun setLookUpOnline(on: Boolean) {
        settings.lookUpOnline = on
        changed()
    }

    public fun setUseModel(on: Boolean) {
        settings.useModel = on
        changed()
    }

    /** Whether online lookups are on; never while launched offline. */
    public val lookUpOnline: Boolean get() = !launch.offline && settings.lookUpOnline

    /** Whether the app runs in mainland mode, forced by the launch options or reported by the platform. */
    public val isMainland: Boolean get() = launch.mainland || platform.isMainland

    /** The device's physical memory; a launch override in gigabytes takes precedence. */
    public val physicalMemory: Long
        get() = launch.memoryGB?.let { (it * 1_000_000_000).toLong() } ?: platform.physicalMemory

    /** Whether the on-device model may be used at all. */
    public val modelOffered: Boolean get() =
        JudgeModelGate.isOffered(isMainland, platform.sideload) && platform.judgeEngineLoads

    /** How the model is offered on this device. */
    public val modelAvailability: JudgeModelGate.Availability
        get() = JudgeModelGate.availability(modelOffered, physicalMemory)

    /** Whether using an own key is offered. */
    public val ownKeyOffered: Boolean
        get() = MainlandKeyGate.isOffered(isMainland, updates.mainlandConfig)

    /** The own-key privacy state. */
    public val privacyState: OwnKeyPrivacy.State
        get() = OwnKeyPrivacy.state(ownKeyOffered, ownKeySettings.isEnabled)

    /** The consent sheet's agree: closes the sheet and lets [run], waiting on its card, send. */
    public fun allowOwnKey(run: CheckRun?) {
        dismiss(Sheet.OwnKeyConsent)
        run?.agreeAndSend()
    }

    /** Whether a key is stored for [provider]. */
    public fun hasStoredKey(provider: OwnKeyProvider): Boolean = ownKeySettings.hasKey(provider)

    /** Uses [model] of the chosen provider for later runs. */
    public fun chooseOwnKeyModel(model: OwnKeyModel) {
        ownKeySettings.setModel(model, ownKeySettings.provider)
        changed()
    }

    /** Sets the spending limit in US dollars. */
    public fun setOwnKeyLimit(usd: Double) {
        ownKeySettings.setLimit(usd)
        changed()
    }

    // Linking a Play purchase needs a signed-in account; without one, sign in first and link afterwards.
    public fun linkPlayPurchase() {
        if (purchase.signedInEmail != null) {
            scope.launch { platform.purchases.linkPlayPurchase() }
        } else {
            // The intent is remembered so the link can run once sign-in completes.
            linkAfterSignIn = true
            present(Sheet.EmailSignIn)
        }
    }

    /** Called when a sign-in sheet completes. */
    public fun signedIn() {
        // A sign-in not started by a link request does nothing.
        if (!linkAfterSignIn) return
        // The flag is cleared before the link starts, so a second completion cannot link twice.
        linkAfterSignIn = false
        scope.launch {
            // The state is read at this moment; when no linkable purchase is reported, nothing is
            // linked.
            if (platform.purchases.state.value.linkablePlayPurchase) platform.purchases.linkPlayPurchase()
        }
    }

    /** The welcome's second point, in its no-model form when the model is not available. */
    public val welcomePoint2Keys: Pair<String, String>
        get() = if (modelAvailability == JudgeModelGate.Availability.AVAILABLE) {
            "welcome.point2.title" to "welcome.point2.text"
        } else {
            "welcome.point2.title.no_model" to "welcome.point2.text.no_model"
        }

    /** Whether the paid tier is unlocked, by purchase or by launch override. */
    public val isPro: Boolean get() = purchase.isPro || launch.pro

    public fun finishWelcome() {
        settings.welcomeSeen = true
        // The flag is set before consent is applied, because sharing requires the welcome to have
        // been seen.
        showsWelcome = false
        applySharing()
    }

    public fun push(route: Route) {
        stack.add(route)
    }

    public fun replaceTop(route: Route) {
        // On an empty stack this behaves like a push.
        if (stack.isNotEmpty()) stack[stack.lastIndex] = route else stack.add(route)
    }

    /** Pop the top sheet, else the top screen, reporting whether anything moved. */
    public fun back(): Boolean = when {
        // Sheets are popped before screens, so back closes the newest sheet first.
        sheets.isNotEmpty() -> {
            sheets.removeAt(sheets.lastIndex)
            true
        }
        stack.isNotEmpty() -> {
            val left = stack.removeAt(stack.lastIndex)
            // Leaving the manuscript screen ends its session; popping other screens leaves it
            // open.
            if (left == Route.Manuscript) closeSession()
            true
        }
        else -> false
    }

    /** Present a sheet, recording the context whenever it is the paywall. */
    public fun present(sheet: Sheet) {
        (sheet as? Sheet.Paywall)?.let { telemetry.paywallShown(it.context) }
        // The paywall context is recorded before the sheet is shown.
        sheets.add(sheet)
    }

    public fun dismiss(sheet: Sheet) {
        // Removes the first equal sheet; an absent sheet is a no-op.
        sheets.remove(sheet)
    }

    private fun closeSession() {
        // The old session is closed before it is dropped.
        session?.close()
        session = null
    }

    /** Open the bundled sample, titled from the localized string. */
    public fun openSample() {
        val source = SampleManuscript.install(platform.paths)
        // Reusing the shelf's sample entry keeps one sample entry with the same id and paper
        // folders across opens.
        val existing = recents.sampleEntry()
        val recent = RecentManuscript(
            id = existing?.id ?: UUID.randomUUID().toString(),
            name = texts.t("sample.name"),
            kind = "latex",
            openedAs = RecentManuscript.OpenedAs.SAMPLE,
            paperFolders = existing?.paperFolders ?: emptyList(),
            openedAt = now(),
        )
        // The shelf is updated before the session opens.
        recents.upsert(recent)
        show(
            ManuscriptSession(
                this,
                recent,
                OpenedManuscript(source, RecentManuscript.OpenedAs.SAMPLE, emptyList(), recent.name, "main.tex"),
            ),
        )
    }

    /** Pick a manuscript and open it. */
    public fun pickManuscript(folder: Boolean) {
        // A cancelled pick returns no URIs and opens nothing.
        platform.documents.pick(
            if (folder) PickKind.MANUSCRIPT_FOLDER else PickKind.MANUSCRIPT_FILES,
        ) { uris -> if (uris.isNotEmpty()) open(uris, folder) }
    }

    /**
     * Open a manuscript from the chosen URIs, register it on the shelf and open the session.
     */
    public fun open(uris: List<String>, folder: Boolean) {
        scope.launch {
            // The specific failures must stay ahead of the general catch, or they would all be
            // reported as unreadable.
            try {
                // Opening the same URIs again reuses the entry's id, so the copies folder and
                // trail state carry over.
                val existing = recents.entry(uris)
                val id = existing?.id ?: UUID.randomUUID().toString()
                // Copies are kept per manuscript id, under "source".
                val copies = File(platform.paths.copies(id), "source")
                // Reading and copying the documents runs off the main thread.
                val opened = withContext(Dispatchers.IO) { platform.documents.open(uris, folder, copies) }
                val recent = RecentManuscript(
                    id = id,
                    name = opened.name,
                    kind = opened.source.kind.wire,
                    openedAs = opened.openedAs,
                    uris = opened.uris,
                    // A re-opened work keeps the paper folders it had.
                    paperFolders = existing?.paperFolders ?: emptyList(),
                    openedAt = now(),
                    trailInApp = existing?.trailInApp ?: false,
                    trailFolder = existing?.trailFolder,
                    trailFolderOffered = existing?.trailFolderOffered,
                    trailManuscriptID = existing?.trailManuscriptID,
                )
                recents.upsert(recent)
                show(ManuscriptSession(this@CheckModel, recent, opened))
            } catch (_: ManuscriptSource.Failure.EmptyFolder) {
                openError = texts.t("open.error.empty_folder")
            } catch (_: ManuscriptSource.Failure.NoManuscript) {
                openError = texts.t("open.error.not_manuscript")
            } catch (_: Exception) {
                openError = texts.t("open.error.unreadable")
            }
        }
    }

    /** Re-open a recent; a failure is reported through [openError]. */
    public fun open(recent: RecentManuscript) {
        // The sample is always reinstalled and reopened through openSample, never reopened from
        // copies.
        if (recent.openedAs == RecentManuscript.OpenedAs.SAMPLE) {
            openSample()
            return
        }
        scope.launch {
            try {
                val copies = File(platform.paths.copies(recent.id), "source")
                val opened = withContext(Dispatchers.IO) { platform.documents.reopen(recent, copies) }
                // Only the opened time is refreshed; every other field of the entry is kept.
                val refreshed = recent.copy(openedAt = now())
                recents.upsert(refreshed)
                show(ManuscriptSession(this@CheckModel, refreshed, opened))
            } catch (_: Exception) {
                // Any failure to reopen is reported with the same message.
                openError = texts.t("android.open.error.bookmark")
            }
        }
    }

    /** Remove a manuscript from the shelf. */
    public fun removeRecent(recent: RecentManuscript) {
        recents.remove(recent.id)
    }

    /** Close any open session, show the new one on a fresh stack and open it. */
    private fun show(session: ManuscriptSession) {
        // The old session is closed before the new one replaces it.
        this.session?.close()
        this.session = session
        // Any pushed screens are dropped, leaving only the manuscript; presented sheets are left
        // as they are.
        stack.clear()
        stack.add(Route.Manuscript)
        // The session is opened only after it is published and on screen.
        session.open()
    }

    /**
     * Timestamps share the ISO-8601 form used by the trail decisions.
     */
    internal fun now(): String = TrailDecisions.iso8601(Instant.now())
}

/**
 * Downloading is matched by type and Verifying by equality; every other state is not busy.
 */
internal fun LocalModelStore.State.isBusy(): Boolean =
    this is LocalModelStore.State.Downloading || this == LocalModelStore.State.Verifying

internal val PurchaseState.busy: Boolean
    get() = activity != null
