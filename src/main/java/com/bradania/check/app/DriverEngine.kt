package com.bradania.check.app

import com.bradania.check.engine.BibInput
import com.bradania.check.engine.CatalogInput
import com.bradania.check.engine.CheckDriver
import com.bradania.check.engine.CoreJson
import com.bradania.check.engine.FolderFile
import com.bradania.check.engine.FolderInput
import com.bradania.check.engine.HealthSpec
import com.bradania.check.engine.HttpGetter
import com.bradania.check.engine.JudgeInput
import com.bradania.check.engine.LocalJudge
import com.bradania.check.engine.ManuscriptInput
import com.bradania.check.engine.Outside
import com.bradania.check.engine.OwnKeyReport
import com.bradania.check.engine.OwnKeySender
import com.bradania.check.engine.PaperInput
import com.bradania.check.engine.PaperTextJson
import com.bradania.check.engine.PdfLinesReader
import com.bradania.check.engine.Reference
import com.bradania.check.engine.RunSpec
import com.bradania.check.engine.StartRequest
import com.bradania.check.engine.StepOutput
import com.bradania.check.pdf.PdfiumLines
import java.io.File
import java.util.Base64
import java.util.Collections
import java.util.WeakHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.last
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.serializer
import com.bradania.check.engine.CheckEngine as CoreEngine
import com.bradania.check.engine.CheckResult as CoreResult
import com.bradania.check.engine.Claim as CoreClaim

/**
 * The [CheckEngine] over the native checking core: each call runs the core through an engine
 * [CheckDriver], and the [tools] answer the core's outside requests (catalogue lookups, PDFs, the
 * local model, the user's own key). The engine's results, health and reports are read into the
 * app's types of the same names.
 */
class DriverEngine(
    private val core: CoreEngine,
    private val tools: Tools,
) : CheckEngine {
    /** What this platform lends the core; a null member means the core's request goes unanswered. */
    interface Tools {
        val http: HttpGetter?
        val pdfs: PdfLinesReader?

        /** The local model, or null when it is not offered now. */
        fun localJudge(): Judge?

        /** A sender for [use]; it sends nothing once [stopped] holds. */
        fun ownKey(use: OwnKeyAccess.Use, stopped: () -> Boolean): OwnKeySender?

        /** The readers' catalogues handed to the core. */
        fun catalogs(): List<CatalogInput>

        /** The texts of [references] that the family's other editions hold, handed to the core as papers. */
        fun familyPapers(references: List<Reference>): List<PaperInput> = emptyList()
    }

    /** The local model of one run; [close] frees it when the run ends. */
    class Judge(val judge: LocalJudge, close: () -> Unit) {
        private val onClose = close

        fun close() = onClose()
    }

    /**
     * The raw health JSON of each report [referenceCheck] returned, so a run handed that report
     * gives it back to the core as it came.
     */
    private val healthJson: MutableMap<HealthReport, JsonObject> = Collections.synchronizedMap(WeakHashMap())

    /** The latest session; its driver stays open after the run for [papers] and [paperText]. */
    @Volatile
    private var live: DriverSession? = null

    override suspend fun load(source: ManuscriptSource): LoadedManuscript {
        val info = core.readManuscript(StartRequest(manuscript(source), bibs(source), catalogs = tools.catalogs()))
        info.error?.let { error ->
            throw ManuscriptLoadFailure(
                when (error.code) {
                    PdfiumLines.ENCRYPTED -> ManuscriptLoadFailure.Kind.PDF_ENCRYPTED
                    PdfiumLines.NO_TEXT_LAYER -> ManuscriptLoadFailure.Kind.PDF_NO_TEXT
                    else -> ManuscriptLoadFailure.Kind.UNREADABLE
                },
            )
        }
        val claims = info.claims.map { it.mapped<CoreClaim, Claim>() }
        return LoadedManuscript(
            source,
            info.format,
            info.mainFile,
            info.files,
            claims,
            info.citedKeys,
            info.references,
            info.hasHealthInput,
            info.pdf?.markers?.map { PdfMarker(it.page, it.text, it.keys) },
            ManuscriptLanguage.detect(claims),
            info.warnings,
        )
    }

    override suspend fun quote(request: CheckRequest): OwnKeyQuote? {
        val use = request.ownKey ?: return null
        // A short run with no own-key sender: nothing leaves the device before the quote is
        // confirmed. Taking the first fitting step stops and closes the driver.
        val driver = CheckDriver(core, Outside(http = tools.http, pdfs = tools.pdfs))
        val output = driver.use { it.steps(startRequest(request, judge(request), healthSpec(request, null))).firstOrNull(::quoteReady) }
        val quote = output?.quote ?: return null
        return OwnKeyQuote(
            modelName = quote.modelName,
            providerId = use.provider.id,
            sentences = quote.sentences,
            papers = quote.papers,
            reused = quote.reused,
            estimateUSD = quote.estimate.usd,
            upperUSD = quote.estimate.upperUSD,
            limitUSD = quote.limitUSD,
            capUSD = quote.capUSD,
            exceedsLimit = quote.exceedsLimit,
            isFree = quote.isFree,
        )
    }

    override suspend fun referenceCheck(request: CheckRequest): HealthReport? {
        val start = startRequest(request, JudgeInput.rules, healthSpec(request, null)).copy(healthOnly = true)
        val state = CheckDriver(core, Outside(http = tools.http)).use { it.run(start).last() }
        state.healthCache?.let { request.healthCache?.replace(it) }
        val json = state.healthJson ?: return null
        return health(json).also { healthJson[it] = json }
    }

    override fun start(
        request: CheckRequest,
        precomputedHealth: HealthReport?,
        confirmedQuote: OwnKeyQuote?,
    ): CheckSession = DriverSession(request, judge(request), precomputedHealth, confirmedQuote).also { live = it }

    override suspend fun papers(request: CheckRequest, results: List<CheckResult?>): List<PaperRow> {
        val driver = live?.takeIf { it.request === request }?.driver
        val references = request.loaded.referencesByKey
        return request.loaded.citedKeys.map { key ->
            val reference = references[key] ?: return@map PaperRow(key, null, PaperRow.Status.NOT_IN_BIBLIOGRAPHY)
            // Before the run has read a paper, the core holds no text for it.
            val text = driver?.paperText(reference)
            val status = when {
                text == null -> PaperRow.Status.NO_PDF
                text.unreadable != null -> PaperRow.Status.UNREADABLE
                else -> PaperRow.Status.READ
            }
            PaperRow(key, reference.title, status)
        }
    }

    override suspend fun paperText(request: CheckRequest, reference: Reference): PaperText? {
        val driver = live?.takeIf { it.request === request }?.driver ?: return null
        return driver.paperText(reference)?.mapped<PaperTextJson, PaperText>()
    }

    /** One run on its own driver; the driver stays open after the run unless [close] was called. */
    inner class DriverSession(
        val request: CheckRequest,
        val judge: JudgeInput,
        val precomputed: HealthReport?,
        confirmedQuote: OwnKeyQuote?,
    ) : CheckSession {
        /** Read by the own-key sender before every request. */
        @Volatile
        private var stopped = false

        /** The local model, only when the run judges with it. */
        val local: Judge? = if (judge.kind == "model") tools.localJudge() else null

        val driver = CheckDriver(
            core,
            Outside(
                localJudge = local?.judge,
                ownKey = request.ownKey?.let { use -> tools.ownKey(use) { stopped } },
                http = tools.http,
                pdfs = tools.pdfs,
            ),
            // With a confirmed quote the run confirms on its own when the core asks.
            CheckDriver.Options(autoConfirm = confirmedQuote?.let { true }),
        )

        @Volatile
        var closeWhenDone = false

        @Volatile
        var running = false

        /** Runs the check on the driver and emits its events, ending with a Finished event. */
        override val events: Flow<CheckEvent> = flow {
            running = true
            val healthJson = precomputed?.let { this@DriverEngine.healthJson[it] }
            val spec = healthSpec(request, healthJson)
            val start = startRequest(request, judge, spec)
            var network = start.health?.network
            var nativeTrail: String? = null
            var finalHealth: HealthReport? = precomputed
            // Any judge kind other than rules runs as MODEL.
            var requestedMode = if (judge.kind == "rules") CheckMode.RULES else CheckMode.MODEL
            var seeded = false
            try {
                driver.steps(start).collect { output ->
                    // Connectivity is re-read before every step and pushed to the session driver
                    // whenever it changes.
                    val connected = request.lookUpOnline()
                    if (connected != network) {
                        network = connected
                        driver.setNetwork(connected)
                    }
                    for (event in output.events) when (event.type) {
                        "started" -> {
                            // Any mode other than "model" is treated as rules.
                            requestedMode = if (event.mode == "model") CheckMode.MODEL else CheckMode.RULES
                            emit(CheckEvent.Started(event.claims ?: 0, requestedMode))
                        }
                        "judged" -> event.result?.let {
                            // Judged events without a result emit nothing; a missing index becomes 0.
                            emit(
                                CheckEvent.Judged(
                                    event.index ?: 0,
                                    result(it),
                                    event.reused ?: false
                                )
                            )
                        }
                        "ruled" -> event.result?.let {
                            emit(CheckEvent.Ruled(event.index ?: 0, result(it)))
                        }
                        "rulesFinished" -> event.counts?.let { c ->
                            emit(
                                CheckEvent.RulesFinished(
                                    mapOf(
                                        Verdict.SUPPORTED to c.supported,
                                        Verdict.NEEDS_REVIEW to c.needsReview,
                                        Verdict.NOT_FOUND to c.notFound,
                                        Verdict.UNVERIFIABLE to c.unverifiable
                                    )
                                )
                            )
                        }
                    }
                    output.health?.let {
                        val report = health(it)
                        // The latest report is kept for the Finished outcome.
                        finalHealth = report
                        emit(CheckEvent.Health(report))
                    }
                    output.ownKeyReport?.let {
                        emit(CheckEvent.OwnKeyProgress(report(it)))
                    }
                    // A health cache in the output replaces the stored one.
                    output.healthCache?.let { request.healthCache?.replace(it) }
                    // Only the first finished event in a step is used.
                    val finished = output.events.firstOrNull { it.type == "finished" }
                    // The saved document is emitted right away unless this step also finishes the
                    // check, in which case the Finished event carries it.
                    output.trail?.let {
                        // Stored even when finishing so the Finished outcome can carry it.
                        nativeTrail = it
                        if (finished == null) {
                            TrailDocument.read(it)?.let { doc -> emit(CheckEvent.Saved(doc)) }
                        }
                    }
                    // Done or error without a finished event still closes the check, so the driver state
                    // supplies the results.
                    if (!seeded && (finished != null || output.done || output.error != null)) {
                        // Finished is emitted only once; without a finished event the outcome is
                        // incomplete.
                        seeded = true
                        // Results from the finished event win; otherwise empty slots in the driver state are
                        // dropped before mapping.
                        val results = finished?.results?.map { result(it) }
                            ?: driver.state.value.results.filterNotNull().map { result(it) }
                        // The trail falls back to the driver state when no step has sent one, and completeness
                        // also requires that this step carried no error.
                        emit(
                            CheckEvent.Finished(
                                CheckOutcome(
                                    results = results,
                                    health = finalHealth,
                                    trail = (nativeTrail ?: driver.state.value.trail)
                                        ?.let { doc -> TrailDocument.read(doc) },
                                    complete = finished?.complete == true && output.error == null,
                                    mode = requestedMode
                                )
                            )
                        )
                    }
                }
                if (!seeded) {
                    // Fold the driver's terminal state into a CheckOutcome when the steps ended without one.
                    val state = driver.state.value
                    val results = state.results.filterNotNull().map { result(it) }
                    val outcome = CheckOutcome(
                        results,
                        finalHealth,
                        state.trail?.let { TrailDocument.read(it) },
                        false,
                        requestedMode,
                    )
                    emit(CheckEvent.Finished(outcome))
                }
            } finally {
                running = false
                local?.close()
                // The finally block also runs when collection fails or is cancelled, so running is always
                // reset and local closed. The driver itself is closed only when closeWhenDone is set.
                if (closeWhenDone) driver.close()
            }
        }

        override fun stop() {
            stopped = true
            driver.stop()
        }

        /** Stops the run; its driver closes now, or when a running check ends. */
        override fun close() {
            stop()
            closeWhenDone = true
            if (!running) driver.close()
        }
    }

    /** The judge the plan names: the rules, the on-device model, or the user's own key. */
    private fun judge(request: CheckRequest): JudgeInput {
        val use = request.ownKey
        return when {
            !request.plan.usesModel -> JudgeInput.rules
            use != null && request.plan.engine is JudgeEngine.OwnKey ->
                JudgeInput.ownKey(use.provider.id, use.model.id, use.model.name, request.ownKeyLimitUSD)
            else -> JudgeInput.local()
        }
    }

    /** What the core's health check starts from; [json] is a report to reuse as it is. */
    internal fun healthSpec(request: CheckRequest, json: JsonObject?): HealthSpec =
        HealthSpec(
            network = request.lookUpOnline(),
            appVersion = request.toolVersion,
            cache = request.healthCache?.snapshot(),
            report = json,
        )

    /** The start of a run: the manuscript, its bibliographies, the papers and folders to read. */
    internal suspend fun startRequest(request: CheckRequest, judge: JudgeInput, spec: HealthSpec): StartRequest {
        val source = request.loaded.source
        val sources = request.papers
        return StartRequest(
            manuscript = manuscript(source),
            bibs = bibs(source),
            catalogs = tools.catalogs(),
            // A PDF picked for a key lies under the key's name in the picked folder; a reference with
            // none may have its text from the family's other editions.
            papers = request.loaded.referencesByKey.values.map { reference ->
                reference to PaperSourcesSpec.pickedFile(sources.pickedFolder, reference.key)
            }.partition { (_, pdf) -> pdf.isFile }.let { (picked, others) ->
                picked.map { (reference, pdf) -> PaperInput(key = reference.key, doi = reference.doi, pdf = pdf.path) } +
                    withContext(Dispatchers.IO) { tools.familyPapers(others.map { (reference, _) -> reference }) }
            },
            folders = folders(sources),
            judge = judge,
            deviceMemory = request.deviceMemory,
            trail = request.previousTrail?.encoded(),
            health = spec,
            run = RunSpec(
                toolVersion = request.toolVersion,
                libraryType = request.libraryType,
                manuscriptID = request.previousTrail?.manuscriptId,
            ),
        )
    }

    /** The folders whose PDFs may be the cited papers: the project's own, then the added ones. */
    private fun folders(spec: PaperSourcesSpec): List<FolderInput> {
        val project = listOfNotNull(spec.manuscriptFolder, spec.bibFolder, spec.projectRoot).map { it to true }
        val extra = spec.extraFolders.map { it to null }
        return (project + extra)
            .distinctBy { it.first.absolutePath }
            .map { (folder, isProject) ->
                val pdfs = ManuscriptSource.files(folder, depth = 3).filter { it.extension.lowercase() == "pdf" }
                FolderInput(pdfs.map { FolderFile(it.path, it.path) }, isProject)
            }
            .filter { it.files.isNotEmpty() }
    }

    /** The manuscript as the core reads it: text for LaTeX and Markdown, bytes for Word, lines for PDF. */
    private suspend fun manuscript(source: ManuscriptSource): ManuscriptInput {
        val main = source.main
        return when (source.kind) {
            ManuscriptSource.Kind.LATEX, ManuscriptSource.Kind.MARKDOWN ->
                ManuscriptInput(main.path, source.kind.format, text = main.readText())
            ManuscriptSource.Kind.WORD ->
                ManuscriptInput(main.path, source.kind.format, base64 = Base64.getEncoder().encodeToString(main.readBytes()))
            ManuscriptSource.Kind.PDF ->
                ManuscriptInput(main.path, source.kind.format, pdfLines = tools.pdfs?.lines(main.path, PdfiumLines.MAX_PAGES))
        }
    }

    /** The readable bibliography files. */
    private fun bibs(source: ManuscriptSource): List<BibInput> =
        source.bibs.mapNotNull { bib -> runCatching { BibInput(bib.readText(), bib.path) }.getOrNull() }

    /** An engine result as the app's: the verdict and stage enums read from their wire names. */
    internal fun result(r: CoreResult): CheckResult = r.mapped<CoreResult, CheckResult>()

    /** A health report from the core's JSON. */
    internal fun health(json: JsonObject): HealthReport = coreJson.decodeFromJsonElement(HealthReport.serializer(), json)

    /** The own-key report with its failure tokens read into [OwnKeyFailure]; unknown tokens are dropped. */
    internal fun report(r: OwnKeyReport): OwnKeyRunReport {
        fun failure(id: String) = OwnKeyFailure.entries.firstOrNull { it.id == id }
        return OwnKeyRunReport(
            answered = r.answered,
            refused = r.refused,
            spentUSD = r.spentUSD,
            failures = r.failures.mapNotNull { (id, count) -> failure(id)?.let { it to count } }.toMap(),
            skippedByLimit = r.skippedByLimit,
            skippedAfterStop = r.skippedAfterStop,
            stoppedBy = r.stoppedBy?.let(::failure),
            capUSD = r.capUSD,
        )
    }

    /**
     * Whether a step is worth stopping at: it carries a quote, or it is confirming, done or failed.
     */
    private fun quoteReady(output: StepOutput): Boolean =
        output.quote != null || (output.phase?.name == "confirming" || output.done || output.error != null)

    /** An engine value read as the app type of the same shape, through their shared JSON form. */
    private inline fun <reified E, reified A> E.mapped(): A =
        coreJson.decodeFromJsonElement(serializer<A>(), CoreJson.json.encodeToJsonElement(serializer<E>(), this))
}
