package com.bradania.check.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.bradania.check.app.CheckRequest
import com.bradania.check.app.FileTrailLocation
import com.bradania.check.app.JudgingPlan
import com.bradania.check.app.LoadedManuscript
import com.bradania.check.app.ManuscriptLoadFailure
import com.bradania.check.app.ManuscriptSource
import com.bradania.check.app.OwnKeyAccess
import com.bradania.check.app.PaperSourcesSpec
import com.bradania.check.app.RecentManuscript
import com.bradania.check.app.TrailDocument
import com.bradania.check.app.TrailLocation
import com.bradania.check.app.TrailMove
import com.bradania.check.app.TrailPlacement

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * One opened manuscript: it loads the file, runs the check on it, and keeps
 * its recent entry and the place of its trail current.
 */
class ManuscriptSession(
    val model: CheckModel,
    recent: RecentManuscript,
    val opened: OpenedManuscript,
) {
    var recent: RecentManuscript by mutableStateOf(recent)
        private set

    sealed interface State {
        data object Loading : State
        data class Ready(val run: CheckRun) : State

        /** Opening the manuscript failed before a check could start. */
        data class Failed(val message: String) : State
    }

    var state: State by mutableStateOf(State.Loading)
        private set

    /** Whether the screen offers keeping the trail in a folder of the manuscript's own. */
    var offersTrailFolder by mutableStateOf(false)
        private set

    val canChooseTrailFolder: Boolean
        get() = !isSample && recent.trailInApp && TrailPlacement.asksForFolder(recent.openedAs) &&
            platform.asksForTrailFolder

    /** The result of the last move of the trail into a chosen folder. */
    var trailMoved by mutableStateOf<TrailMove.Outcome?>(null)
        private set

    /** Why keeping the trail in a chosen folder did not happen. */
    sealed interface TrailFolderNotice {
        /** The chosen folder does not contain the manuscript. */
        data class NotContaining(val name: String) : TrailFolderNotice

        /** The trail cannot be placed in the chosen folder. */
        data object Unwritable : TrailFolderNotice

        /** The trail beside the manuscript could not be read. */
        data object BesideUnreadable : TrailFolderNotice

        /** Moving the trail into the chosen folder failed. */
        data object WriteFailed : TrailFolderNotice

        /** Whether picking another folder may help. */
        val canChooseAgain: Boolean get() = this is NotContaining || this == Unwritable
    }

    /** The notice on the screen, from either a picker bounce or a placement write. */
    var trailFolderNotice: TrailFolderNotice? by mutableStateOf(null)

    /** This is a bundled sample rather than a file the user picked. */
    val isSample: Boolean get() = recent.openedAs == RecentManuscript.OpenedAs.SAMPLE

    val name: String get() = recent.name
    val run: CheckRun? get() = (state as? State.Ready)?.run

    // The manuscript as last loaded; reruns start from it.
    private var loaded: LoadedManuscript? = null
    private val platform get() = model.platform
    private val folder get() = platform.paths.manuscript(recent.id)
    private val copies: File get() = platform.paths.copies(recent.id)

    /** Open the file and start the run it asks for. */
    fun open() {
        state = State.Loading
        model.scope.launch {
            try {
                // Loads the opened manuscript through the model's engine.
                val manuscript = withContext(Dispatchers.IO) { model.engine.load(opened.source) }
                loaded = manuscript
                model.telemetry.manuscriptOpened(manuscript.format, isSample)
                startRun(manuscript)
            } catch (failure: ManuscriptLoadFailure) {
                // A known load failure shows its own message; any other exception shows the
                // generic unreadable one.
                state = State.Failed(model.texts.t(failure.kind.messageKey))
            } catch (failure: Exception) {
                state = State.Failed(model.texts.t("open.error.unreadable"))
            }
        }
    }

    /** Judge the manuscript again with the current settings. */
    fun rerun() {
        // With nothing loaded yet, a rerun is a full open.
        val manuscript = loaded ?: return open()
        // The old run is closed before a new one replaces it in state.
        run?.close()
        model.scope.launch { startRun(manuscript) }
    }

    suspend fun startRun(manuscript: LoadedManuscript, keyAllowed: Boolean = true) {
        val location = trailLocation()
        // Reads and parses the previous trail document from its location.
        val previous = withContext(Dispatchers.IO) { TrailDocument.read(location.read()) }
        val extraFolders = withContext(Dispatchers.IO) {
            // A folder that can be read in place is used as is. Otherwise its PDFs are copied into
            // copies/folders/<index>, so two folders never share a copy. A folder whose copy
            // throws is left out of the run.
            recent.paperFolders.mapIndexedNotNull { index, uri ->
                platform.documents.readableFolder(uri) ?: File(copies, "folders/$index").takeIf {
                    runCatching { platform.documents.copyPdfs(uri, it) }.isSuccess
                }
            }
        }
        var keyAccess: OwnKeyAccess.Resolution = if (keyAllowed) {
            OwnKeyAccess.resolve(
                model.ownKeySettings,
                model.isMainland,
                model.updates.mainlandConfig,
                platform.isOnline,
            )
        } else {
            // After a decline the key is not resolved at all, so the new run judges without it.
            OwnKeyAccess.Resolution.Unusable(JudgingPlan.KeyNotUsed.DECLINED)
        }
        // A client that does not offer own keys never judges with one.
        if (!model.ownKeyOffered && keyAccess is OwnKeyAccess.Resolution.Usable) {
            // The reason recorded for the run is MAINLAND, even when the key was resolved as
            // usable.
            keyAccess = OwnKeyAccess.Resolution.Unusable(JudgingPlan.KeyNotUsed.MAINLAND)
        }
        val plan = JudgingPlan.make(
            ownKey = keyAccess,
            language = manuscript.language,
            physicalMemory = model.physicalMemory,
            modelInstalled = platform.models.isInstalled() || model.launch.fakeModel,
            modelEnabled = model.settings.useModel,
            modelOffered = model.modelOffered,
        )
        // beside is the folder of the first bibliography file, or null when the manuscript lists
        // none.
        val papers = PaperSourcesSpec(
            pickedFolder = File(copies, "papers"),
            manuscriptFolder = manuscript.source.folder,
            bibFolder = manuscript.source.bibs.firstOrNull()?.absoluteFile?.parentFile,
            projectRoot = manuscript.source.root,
            extraFolders = extraFolders,
        )
        val request = CheckRequest(
            loaded = manuscript,
            plan = plan,
            papers = papers,
            previousTrail = previous,
            lookUpOnline = { model.lookUpOnline },
            deviceMemory = model.physicalMemory,
            toolVersion = platform.client.version,
            libraryType = when (manuscript.source.kind) {
                // LaTeX and Markdown both cite through BibTeX. The when covers every kind, so a
                // new kind will not compile until it is mapped here.
                ManuscriptSource.Kind.LATEX, ManuscriptSource.Kind.MARKDOWN -> "bibtex"
                ManuscriptSource.Kind.WORD -> "word"
                ManuscriptSource.Kind.PDF -> "pdf"
            },
            ownKey = (keyAccess as? OwnKeyAccess.Resolution.Usable)?.use,
            ownKeyLimitUSD = model.ownKeySettings.limitUSD,
            healthCache = model.healthCache,
        )
        val runState = CheckRun(this, manuscript, request, location)
        // Declining the own key judges the manuscript again without one.
        runState.onDecline = { model.scope.launch { startRun(manuscript, keyAllowed = false) } }
        // The run is shown before it starts, so the screen follows it from its first step.
        state = State.Ready(runState)
        runState.start()
    }

    /**
     * Where this run writes its trail: beside the manuscript when the platform
     * allows it, otherwise in the app's folder for it. The recent entry records
     * which of the two it is.
     */
    private fun trailLocation(): TrailLocation {
        // A sample keeps its trail in the shared samples folder and never changes its recent
        // entry.
        if (isSample) return FileTrailLocation(File(platform.paths.samples, TrailDocument.fileName("main.tex")))
        // A platform error counts as having no place beside the manuscript, so the trail falls
        // back to the app's folder.
        val beside = runCatching { platform.documents.trailBeside(recent, opened) }.getOrNull()
        val located = TrailPlacement.locate(beside, FileTrailLocation(File(folder, TrailDocument.fileName(opened.anchorName))))
        // Written only on a change, so a rerun does not store the entry again.
        if (recent.trailInApp != located.inApp) update(recent.copy(trailInApp = located.inApp))
        // Offer the folder unless it was offered before and no folder was chosen.
        if (canChooseTrailFolder && (!recent.wasOfferedTrailFolder || recent.trailFolder != null)) {
            offersTrailFolder = true
        }
        return located.location
    }

    /**
     * The shown entry and the stored one change together; every change to recent goes through
     * here.
     */
    private fun update(updated: RecentManuscript) {
        recent = updated
        model.recents.upsert(updated)
    }

    /** Record the id the platform gives a saved trail; only for Pro and not for samples. */
    internal suspend fun trailSaved(text: String) {
        if (isSample || !model.isPro) return
        // A failed save or a missing id leaves the recent entry as it was.
        val id = withContext(Dispatchers.IO) { runCatching { platform.trailSaved(text) }.getOrNull() } ?: return
        if (recent.trailManuscriptID != id) update(recent.copy(trailManuscriptID = id))
    }

    /** Remember that the folder offer was shown. */
    fun trailOfferShown() {
        if (!recent.wasOfferedTrailFolder) update(recent.copy(trailFolderOffered = true))
    }

    /** Keep the trail in the app and close the offer. */
    fun keepTrailInApp() {
        offersTrailFolder = false
        trailOfferShown()
    }

    /** Show the folder offer again, where a folder can be chosen. */
    fun offerTrailFolderAgain() {
        if (!canChooseTrailFolder) return
        offersTrailFolder = true
    }

    /** Let the user pick a folder to keep the trail in. */
    fun chooseTrailFolder() = platform.documents.pick(PickKind.FOLDER, recent.uris.firstOrNull()) {
        it.firstOrNull()?.let(::useTrailFolder)
    }

    /**
     * Move the trail into this folder. Access to the folder is kept only once it
     * has been checked. A pass that was running is stopped and judged again
     * after the move.
     */
    fun useTrailFolder(folderUri: String) {
        // Without a run there is no trail to move, so the picked folder is ignored.
        val current = run ?: return
        model.scope.launch {
            // Check the folder before keeping access to it. A provider that throws counts as an
            // unwritable folder.
            when (
                withContext(Dispatchers.IO) {
                    runCatching { platform.documents.checkTrailFolder(folderUri, recent, opened) }
                        .getOrDefault(TrailPlacement.FolderCheck.UNWRITABLE)
                }
            ) {
                TrailPlacement.FolderCheck.NOT_CONTAINING -> {
                    trailFolderNotice = TrailFolderNotice.NotContaining(opened.anchorName)
                    return@launch
                }
                TrailPlacement.FolderCheck.UNWRITABLE -> {
                    trailFolderNotice = TrailFolderNotice.Unwritable
                    return@launch
                }
                TrailPlacement.FolderCheck.OK -> Unit
            }
            // Reached only when the check passed.
            platform.documents.keep(folderUri)
            val proposed = recent.copy(trailFolder = folderUri)
            // Resolved with the proposed entry, because recent does not yet name the folder.
            // Access to the folder is already kept even if this fails.
            val beside = runCatching { platform.documents.trailBeside(proposed, opened) }.getOrNull()
                ?: run {
                    trailFolderNotice = TrailFolderNotice.Unwritable
                    return@launch
                }

            // Close the offer before the move, so a failed move does not offer the folder again.
            offersTrailFolder = false
            trailOfferShown()

            // Read before stopping, because stopAndWait ends the pass and isRunning would then
            // always be false.
            val judgingAgain = current.isRunning
            current.stopAndWait()
            // Read only after the pass has stopped, so nothing is still writing to the old place
            // during the move.
            val source = current.trailLocation
            // Merged with the engine's trail merge; a failure is returned in the result instead of
            // being thrown.
            withContext(Dispatchers.IO) { runCatching { TrailMove.move(source, beside, model.engine::mergeTrails) } }
                .onSuccess { outcome ->
                    trailMoved = outcome
                    // proposed was copied before trailOfferShown ran, so the offer flag is set
                    // here again or the move would clear it.
                    update(proposed.copy(trailInApp = false, trailFolderOffered = true))
                    if (judgingAgain) {
                        // The new run calls trailLocation again and finds the trail through the
                        // chosen folder; if nothing was ever loaded, no run starts.
                        loaded?.let { startRun(it) }
                    } else {
                        // An idle run is not judged again; it only points at the moved trail.
                        current.relocate(beside)
                    }
                }
                .onFailure { failure ->
                    trailFolderNotice = when (failure) {
                        is TrailMove.Failure.BesideUnreadable -> TrailFolderNotice.BesideUnreadable
                        else -> TrailFolderNotice.WriteFailed
                    }
                    // The trail stays where it was; judge again if a pass was running.
                    if (judgingAgain) loaded?.let { startRun(it) }
                }
        }
    }

    /** Let the user pick a PDF for the cited source with this key. */
    fun addPaper(key: String) = platform.documents.pick(PickKind.PDF) { picked ->
        picked.firstOrNull()?.let { uri -> model.scope.launch { attachPaper(uri, key) } }
    }

    /** Copies a picked cited paper off the main thread, then re-runs, so a large file never stalls the UI. */
    private suspend fun attachPaper(uri: String, key: String) {
        withContext(Dispatchers.IO) {
            // Copies the picked paper into the session's "papers" folder under the file named for
            // its key; a failure is returned in the result instead of being thrown. The target file
            // name comes only from the key, so repeated picks for one key land on the same path.
            runCatching { platform.documents.copyFile(uri, PaperSourcesSpec.pickedFile(File(copies, "papers"), key)) }
        }
        // Runs once the copy returns, even if the copy failed, because its Result is ignored.
        rerun()
    }

    /** A folder of the writer's papers, kept in the recent entry; the manuscript is judged again with it. */
    fun addPaperFolder() = platform.documents.pick(PickKind.FOLDER) { picked ->
        val folder = picked.firstOrNull() ?: return@pick
        // Access is kept before the folder is stored, so the rerun can read it. The rerun reads
        // paperFolders again and picks up the new folder.
        platform.documents.keep(folder)
        update(recent.copy(paperFolders = recent.paperFolders + folder))
        rerun()
    }

    fun close() {
        run?.close()
    }
}
