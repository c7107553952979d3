package com.bradania.check.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.bradania.check.app.BucketGroup
import com.bradania.check.app.CheckEvent
import com.bradania.check.app.CheckOutcome
import com.bradania.check.app.CheckRequest
import com.bradania.check.app.CheckResult
import com.bradania.check.app.CheckSession
import com.bradania.check.app.ClaimBucket
import com.bradania.check.app.ClaimGrouping
import com.bradania.check.app.DecisionStatus
import com.bradania.check.app.FreeLine
import com.bradania.check.app.HealthReport
import com.bradania.check.app.JudgeEngine
import com.bradania.check.app.JudgingPlan
import com.bradania.check.app.LoadedManuscript
import com.bradania.check.app.OwnKeyAccess
import com.bradania.check.app.OwnKeyQuote
import com.bradania.check.app.OwnKeyRunReport
import com.bradania.check.app.PaperRow
import com.bradania.check.app.PaperText
import com.bradania.check.app.Paragraph
import com.bradania.check.engine.Reference
import com.bradania.check.app.Stage
import com.bradania.check.app.TrailDecisions
import com.bradania.check.app.TrailDocument
import com.bradania.check.app.TrailLocation
import com.bradania.check.app.UserDecision
import com.bradania.check.app.VerdictPolicy
import com.bradania.check.app.atomicWrite

import java.io.File

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

// The displayed run of one engine session: the engine's events are turned into UI state here.
class CheckRun(
    val session: ManuscriptSession,
    val loaded: LoadedManuscript,
    val request: CheckRequest,
    trailLocation: TrailLocation,
) {
    val plan: JudgingPlan get() = request.plan
    internal val model: CheckModel get() = session.model
    val ownKey: OwnKeyAccess.Use? get() = request.ownKey

    /**
     * Fixed for the whole run from the plan and the manuscript language.
     */
    val policy: VerdictPolicy = VerdictPolicy.make(plan.engine, plan.usesModel, loaded.language)

    sealed interface Phase {
        data object Preparing : Phase
        /** The consent card is up; nothing has been sent yet. */
        data object Confirming : Phase
        data class Rules(val done: Int, val total: Int) : Phase
        data class Model(val done: Int, val total: Int) : Phase
        data class Finished(val complete: Boolean) : Phase
    }

    var phase: Phase by mutableStateOf(Phase.Preparing)
        private set

    /** Filled as rows arrive; a slot stays null until its claim has a result. */
    val results = mutableStateListOf<CheckResult?>().apply { repeat(loaded.claims.size) { add(null) } }

    var health: HealthReport? by mutableStateOf(null)
        internal set

    var trail: TrailDocument? by mutableStateOf(request.previousTrail)
        private set

    /** Live decisions keyed by claim hash. */
    val decisions = mutableStateMapOf<String, UserDecision>().apply { putAll(request.previousTrail?.decisions() ?: emptyMap()) }
    /**
     * Only the decisions made during this run, kept so they can be laid over trails read or
     * received later.
     */
    private val madeHere = HashMap<String, UserDecision>()

    /** The own-key quote for this run, once fetched. */
    var quote: OwnKeyQuote? by mutableStateOf(null)
        private set
    var ownKeyReport: OwnKeyRunReport? by mutableStateOf(null)
        private set
    var reusedAnswers by mutableStateOf(0)
        private set

    /** Reference rows, read at the start, after the rules stage and at the end of the run. */
    var papers: List<PaperRow> by mutableStateOf(emptyList())
        private set

    var trailLocation: TrailLocation = trailLocation
        private set

    /** Called when the own-key card is declined or no quote could be had. */
    var onDecline: (() -> Unit)? = null

    private var engineSession: CheckSession? = null
    private var job: Job? = null
    private var confirmation: CompletableDeferred<Boolean>? = null
    private var stopRequested = false
    private var modelTotal = 0
    private var modelDone = 0
    // Every trail write goes through this lock, so two writes never hit the same file at once.
    private val writes = Mutex()

    val isRunning: Boolean get() = phase !is Phase.Finished

    fun decision(result: CheckResult): UserDecision? = decisions[TrailDecisions.claimHash(result)]

    fun bucket(index: Int): ClaimBucket? = results.getOrNull(index)?.let { ClaimBucket.of(it, decision(it)?.status, policy) }

    val buckets: List<ClaimBucket?> get() = results.indices.map(::bucket)

    val groups: List<BucketGroup>
        get() {
            val pairs = results.indices.mapNotNull { i -> bucket(i)?.let { i to it } }
            // Groups follow the enum order of the buckets, hold indices in ascending order and
            // leave out empty buckets.
            return ClaimBucket.entries.mapNotNull { bucket -> pairs.filter { it.second == bucket }.map { it.first }.takeIf { it.isNotEmpty() }?.let { BucketGroup(bucket, it) } }
        }

    /**
     * Slots still without a result count as REVIEW for navigation.
     */
    fun next(after: Int): Int? = ClaimGrouping.next(after, buckets.map { it ?: ClaimBucket.REVIEW })

    fun freeLine(isPro: Boolean, isSample: Boolean): FreeLine = FreeLine.of(results.toList(), policy, isPro, isSample, model.launch.sampleFreeLine)

    /** Starts the run. The engine event flow is the only thing this collector listens to; events
     * are applied to state here and nowhere else. */
    fun start() {
        // A second call does nothing once the run has been started.
        if (job != null) return
        job = model.scope.launch {
            var precomputed: HealthReport? = null
            val use = ownKey
            var confirmed: OwnKeyQuote? = null
            if (use != null) {
                // There is no fallback quote, so engine failures reach the caller.
                val quote = withContext(Dispatchers.IO) { model.engine.quote(request) }
                // A stop that came while the quote was being fetched wins.
                if (stopRequested) return@launch
                // Without a quote the run never starts and the phase stays Preparing.
                if (quote == null) { onDecline?.invoke(); return@launch }
                this@CheckRun.quote = quote
                // A free quote skips the consent card and goes straight on.
                if (!quote.isFree) {
                    phase = Phase.Confirming
                    // Start the early work while the card is shown: the engine's reference check. A
                    // null report passes through unchanged, and engine exceptions reach the caller.
                    val early = async(Dispatchers.IO) { model.engine.referenceCheck(request) }
                    model.scope.launch {
                        // The early health report is stored only if the run has none yet: a null
                        // report is ignored, and an already stored report is never replaced.
                        early.await()?.let { first -> if (health == null) health = first }
                    }
                    val deferred = CompletableDeferred<Boolean>()
                    confirmation = deferred
                    // A decline, close or stop ends the wait with false; the early work is then
                    // cancelled and the run ends before anything is sent.
                    if (!deferred.await() || stopRequested) { early.cancel(); return@launch }
                    // If the early work failed, precomputed stays null and the engine starts
                    // without it.
                    precomputed = runCatching { early.await() }.getOrNull()
                }
                confirmed = quote
                ownKeyReport = OwnKeyRunReport(capUSD = quote.capUSD)
                phase = Phase.Preparing
            }
            if (stopRequested) return@launch
            papers = withContext(Dispatchers.IO) { papersOrEmpty() }
            val s = model.engine.start(request, precomputed, confirmed)
            engineSession = s
            // Collection suspends until the event flow ends; the health cache is flushed only after
            // that. Flow collection is sequential, so each event is handled before the next one
            // arrives.
            s.events.collect(::handle)
            // Nothing is caught here, so a failed flush reaches the caller.
            withContext(Dispatchers.IO) { model.healthCache.flush() }
        }
    }

    private suspend fun handle(event: CheckEvent) {
        when (event) {
            is CheckEvent.Started -> phase = Phase.Rules(0, event.claims)
            is CheckEvent.Ruled -> {
                // An index beyond the claim slots is ignored.
                if (event.index < results.size) results[event.index] = event.result
                // The total is the number of slots, and progress assumes rows arrive in index
                // order: row 4 shows 5 of n.
                phase = Phase.Rules(event.index + 1, results.size) }
            is CheckEvent.RulesFinished -> {
                // Re-read the papers: the engine may have updated them after the rules stage.
                model.scope.launch { papers = withContext(Dispatchers.IO) { papersOrEmpty() } }
                // Only results still at the rules stage go on to the model; with none, the phase
                // stays at Rules.
                val rerun = results.count { it?.stage == Stage.RULES }
                modelTotal = rerun; modelDone = 0
                if (rerun > 0) phase = Phase.Model(0, rerun)
            }
            is CheckEvent.Health -> health = event.report
            is CheckEvent.Judged -> {
                if (event.index < results.size) results[event.index] = event.result
                modelDone++
                if (event.reused) reusedAnswers++
                phase = Phase.Model(modelDone, maxOf(modelTotal, modelDone))
            }
            is CheckEvent.OwnKeyProgress -> ownKeyReport = event.report
            is CheckEvent.Saved -> keep(event.trail)
            is CheckEvent.Finished -> {
                // The final results overwrite the slots by position; extra rows are dropped, and
                // slots without a row keep what they had.
                event.outcome.results.forEachIndexed { i, r -> if (i < results.size) results[i] = r }
                // A final outcome without a health report keeps the last one received.
                health = event.outcome.health ?: health
                event.outcome.trail?.let { keep(it) }
                phase = Phase.Finished(event.outcome.complete)
                model.telemetry.checkFinished(
                    mode = mode(),
                    complete = event.outcome.complete,
                    format = loaded.format,
                    ownKey = ownKeyOutcome(),
                )
                if (model.launch.dumpResults) withContext(Dispatchers.IO) { dump(event.outcome) }
                // Refresh the papers from this run's results; keep the old ones if that fails.
                papers = withContext(Dispatchers.IO) {
                    // If reading fails, the current papers are kept. Results are copied into a list
                    // before the engine call.
                    runCatching { model.engine.papers(request, results.toList()) }.getOrElse { papers }
                }
            }
        }
    }

    /** Loads the papers for the run's request without any results; on any failure an empty list
     *  is returned. */
    private suspend fun papersOrEmpty(): List<PaperRow> {
        // Any failure, including cancellation, gives an empty list and never the run's existing
        // papers.
        return try {
            model.engine.papers(request, emptyList())
        } catch (_: Throwable) {
            emptyList()
        }
    }

    private fun mode(): String = when {
        !plan.usesModel -> "rules"
        plan.engine == JudgeEngine.OnDevice -> "model"
        else -> "ownkey"
    }

    /** Writes the run's raw judgements to the debug folder. */
    private fun dump(o: CheckOutcome) {
        val rows = o.results.map { r ->
            buildJsonObject {
                put("index", JsonPrimitive(r.claim.index))
                put("verdict", JsonPrimitive(r.judgment.verdict.name.lowercase()))
                put("issues", JsonArray(r.judgment.issues.map { JsonPrimitive(it) }))
                put("stage", JsonPrimitive(r.stage.name.lowercase()))
                // With no model answer this writes a JSON null.
                put("model", JsonPrimitive(r.judgment.modelAnswer?.verdict))
            }
        }
        val out = buildJsonObject {
            put("mode", JsonPrimitive(mode()))
            put("complete", JsonPrimitive(o.complete))
            put("online", JsonPrimitive(o.health?.online))
            put("results", JsonArray(rows))
        }
        atomicWrite(File(model.platform.paths.root, "debug/last-run.json"), out.toString())
    }

    /**
     * The order matters: an unused key is reported first, then on-device runs give null, and only
     * then is the own-key report read.
     */
    private fun ownKeyOutcome(): String? = when {
        plan.keyNotUsed != null -> "not_used_${plan.keyNotUsed!!.id}"
        plan.engine == JudgeEngine.OnDevice -> null
        ownKeyReport == null -> "not_sent"
        ownKeyReport!!.stoppedBy != null -> ownKeyReport!!.stoppedBy!!.id
        ownKeyReport!!.skippedByLimit > 0 -> "limit"
        else -> "ok"
    }

    private suspend fun keep(t: TrailDocument) {
        // Re-apply decisions made here that the engine's trail does not have yet.
        val merged = if (madeHere.isEmpty()) t else t.overlaying(madeHere)
        trail = merged
        // Afterwards the live map holds exactly the merged trail's decisions.
        decisions.clear()
        decisions.putAll(merged.decisions())
        write(merged)
    }

    private suspend fun write(t: TrailDocument) {
        // The location is read once, so a write begun before relocate() still goes to the old
        // place.
        val location = trailLocation
        // Encoded on the caller's thread; written one at a time and off the main thread below.
        val text = t.encoded()
        writes.withLock { withContext(Dispatchers.IO) { location.write(text) } }
        session.trailSaved(text)
    }

    fun stop() {
        engineSession?.stop()
    }

    /** Stops the run and waits until it and any trail write have ended. Unlike close(), this
     * waits, so the trail file can be moved safely afterwards. */
    suspend fun stopAndWait() {
        // Set before resuming, so the coroutine woken by resume(false) sees the stop and returns.
        stopRequested = true
        resume(false)
        engineSession?.stop()
        job?.join()
        // Taking and releasing the lock waits for any trail write already under way.
        writes.withLock {}
    }

    /** The trail moved: later writes go to the new place. Decisions made here that are newer
     * than those in the trail found there are laid over it and written back. */
    fun relocate(to: TrailLocation) {
        trailLocation = to
        model.scope.launch {
            // If nothing can be read at the new place, the current trail and decisions stay as
            // they are.
            val there = withContext(Dispatchers.IO) { TrailDocument.read(to.read()) } ?: return@launch
            val theirs = there.decisions()
            // Only decisions newer than the ones already there are laid over it; a claim with no
            // decision there gets none from here.
            val newer = madeHere.filter { (hash, mine) -> theirs[hash]?.let { mine.isNewer(it) } == true }
            // The file is written back only when something was laid over it.
            val merged = if (newer.isEmpty()) there else there.overlaying(newer).also { write(it) }
            trail = merged
            // Decisions made here for claims the file has no check for stay in memory, as in decide().
            decisions.clear(); decisions.putAll(merged.decisions() + madeHere.filterKeys { it !in theirs })
        }
    }

    /** The tab closed: a pending consent wait ends without sending and the engine session is
     * closed. Does not wait for the run. */
    fun close() {
        stopRequested = true
        resume(false)
        engineSession?.close()
    }

    /** True when this run will send text to a provider that has no recorded consent yet. */
    val needsConsent: Boolean get() = ownKey?.let { !model.ownKeySettings.hasConsent(it.provider) } ?: false

    /** Lets a run waiting on the consent card go on. Does nothing outside Confirming or
     * without consent for the provider. */
    fun confirmSend(): Boolean {
        val use = ownKey ?: return false
        // Returns false outside Confirming or while the provider has no recorded consent.
        if (phase != Phase.Confirming || !model.ownKeySettings.hasConsent(use.provider)) return false
        resume(true)
        return true
    }

    /** Records consent for the provider, then sends. */
    fun agreeAndSend() { ownKey?.let { model.ownKeySettings.recordConsent(it.provider) }; confirmSend() }

    /** The card was declined: nothing was sent, the early work is cancelled, and the decline
     * goes through [onDecline]. */
    fun declineOwnKey() {
        // A decline outside the consent card is ignored.
        if (phase != Phase.Confirming) return
        resume(false); onDecline?.invoke()
    }

    /**
     * The wait completes at most once; clearing it makes later calls do nothing.
     */
    private fun resume(send: Boolean) { confirmation?.complete(send); confirmation = null }

    /** Records a decision for a result; it is written to the trail when the trail has that claim. */
    fun decide(result: CheckResult, status: DecisionStatus, note: String = "", evidence: Paragraph? = null) {
        val hash = TrailDecisions.claimHash(result)
        val d = TrailDecisions.decision(status, note, evidence?.let { TrailDecisions.evidence(it, result.claim.text) })
        madeHere[hash] = d
        decisions[hash] = d
        val t = trail ?: return
        // The trail has no check for this claim: the decision stays in memory only.
        if (t.checks.none { it.claimHash == hash }) return
        val laid = t.applying(d, hash)
        trail = laid
        model.scope.launch { write(laid) } // written in the background so the caller does not block
    }

    suspend fun paperText(reference: Reference): PaperText? =
        withContext(Dispatchers.IO) { model.engine.paperText(request, reference) }
}
