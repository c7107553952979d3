/*
 * Drives one check session against a CheckEngine: it starts the session, then steps it in a loop.
 * Each step output lists pending model, own-key, HTTP and PDF requests, which are answered through
 * the Outside judges and sent back in the next StepInput. Calls to stop, confirm, setNetwork and
 * decide are queued in a channel and folded into the next input by apply. After every engine call
 * the raw bytes go to onStepBytes and reduce merges the output into the shared state flow. The
 * loop ends when a step reports done or an error, and cancelling the collector stops and closes
 * the engine session.
 */
package com.bradania.check.engine

import java.io.IOException
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.selects.onTimeout
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Runs a check: loops a [CheckEngine], answers its requests, and folds the events into [state].
 *
 * One driver instance runs one check. Every engine call that advances the session (the start,
 * each loop step and a late [decide]) is serialized through one mutex held across the whole call.
 * The driver has no network of its own; it answers through the [Outside] judges.
 */
class CheckDriver(
    private val engine: CheckEngine,
    private val outside: Outside,
    private val options: Options = Options(),
) : AutoCloseable {
    /** All knobs in one flat value. */
    data class Options(
        val maxWaitMs: Int? = 250,
        val deterministic: Boolean = false,
        val io: CoroutineDispatcher = Dispatchers.IO,
        val session: String = "check-${UUID.randomUUID()}",
        val onStepBytes: ((ByteArray) -> Unit)? = null,
        /** Confirmation sent when the check is confirming and no confirmation was given. */
        val autoConfirm: Boolean? = null,
        /** Called with the step number before each step; its input is merged into that step's input. */
        val atStep: ((Int) -> StepInput?)? = null,
    )

    /** The commands the driver accepts while a check runs. */
    private sealed interface Command {
        data object Stop : Command

        data class Confirm(
            val send: Boolean,
        ) : Command

        /**
         * Each Decide is appended to the pending decisions, so several queued decisions all reach
         * the same step.
         */
        data class Decide(
            val decision: DecisionInput,
        ) : Command

        data class Network(
            val on: Boolean,
        ) : Command
    }

    /**
     * The state starts with only the session set; every later value comes from reduce, which
     * copies the previous snapshot, so the session carries through.
     */
    private val _state = MutableStateFlow(CheckState(session = options.session))
    val state: StateFlow<CheckState> = _state.asStateFlow()

    /**
     * With unlimited capacity, trySend from stop, confirm, setNetwork and decide never fails for
     * lack of room and callers never suspend; commands wait until the loop drains them between
     * steps.
     */
    private val commands = Channel<Command>(Channel.UNLIMITED)
    /**
     * Each answer is paired with its request id so the loop can clear that id from inFlight before
     * handing the answer to AnswersBuilder.add.
     */
    private val answered = Channel<Pair<String, Any>>(Channel.UNLIMITED)
    private val stepLock = Mutex()

    /**
     * Marked volatile because stop and close read the flags from whatever thread calls them, while
     * the flow sets them.
     */
    @Volatile
    private var started = false

    @Volatile
    private var closed = false

    /** Runs one check, emitting the state after each step. */
    fun run(request: StartRequest): Flow<CheckState> =
        flow {
            // The flag is set only when the flow is collected, not when run is called; a second
            // collection from run or steps on the same driver throws IllegalStateException.
            check(!started) { "a CheckDriver runs one check" }
            started = true
            try {
                // The step output is ignored here; the flow emits the snapshot that reduce has
                // just stored.
                runLoop(request) { emit(_state.value) }
            } catch (error: CancellationException) {
                // NonCancellable lets the cleanup run although the coroutine is already cancelled;
                // each call is wrapped in runCatching so a failing stop does not skip close. Only
                // cancellation triggers this cleanup, and the original exception is rethrown.
                withContext(NonCancellable) {
                    runCatching { engine.stop(options.session) }
                    runCatching { engine.close(options.session) }
                    closed = true
                }
                throw error
            }
        }

    /** Runs one check, emitting each step's output. */
    fun steps(request: StartRequest): Flow<StepOutput> =
        flow {
            check(!started) { "a CheckDriver runs one check" }
            started = true
            try {
                // Unlike run, this flow emits each raw StepOutput rather than the reduced state.
                runLoop(request) { emit(it) }
            } catch (error: CancellationException) {
                withContext(NonCancellable) {
                    runCatching { engine.stop(options.session) }
                    runCatching { engine.close(options.session) }
                    closed = true
                }
                throw error
            }
        }

    /**
     * Reads the paper on the io dispatcher without taking stepLock.
     */
    suspend fun paperText(reference: Reference): PaperTextJson? =
        withContext(options.io) { engine.paper(options.session, reference).text }

    /**
     * Stop is queued for the next step, and engine.stop is also called at once (failures ignored)
     * when a session has started and is not closed.
     */
    fun stop() {
        commands.trySend(Command.Stop)
        if (started && !closed) runCatching { engine.stop(options.session) }
    }

    fun confirm(send: Boolean) {
        commands.trySend(Command.Confirm(send))
    }

    fun setNetwork(on: Boolean) {
        commands.trySend(Command.Network(on))
    }

    /**
     * Answer one surfaced decision. While the check runs, the decision is queued as a command for
     * the next step; once the check is done, it is stepped directly under the step lock.
     */
    suspend fun decide(decision: DecisionInput) {
        // Once the state is done, the loop has exited and no longer drains commands, so the
        // decision is stepped directly and its output reduced into the state.
        if (state.value.done && !closed) {
            stepLock.withLock {
                val out =
                    withContext(options.io) {
                        engine.step(options.session, StepInput(decisions = listOf(decision)))
                    }
                options.onStepBytes?.invoke(out.bytes)
                _state.value = reduce(_state.value, out.output)
            }
            return
        }
        commands.trySend(Command.Decide(decision))
    }

    /**
     * Idempotent; engine.close is called only when a run actually started a session.
     */
    override fun close() {
        if (closed) return
        closed = true
        if (started) runCatching { engine.close(options.session) }
    }

    @OptIn(ExperimentalCoroutinesApi::class)
    private suspend fun runLoop(
        request: StartRequest,
        emit: suspend (StepOutput) -> Unit,
    ) {
        // The answer coroutines launched below are children of this scope, so the loop cannot
        // return before they finish, and a failure in one cancels the loop.
        coroutineScope {
            // Ids of requests already launched, so a request repeated in later outputs is not
            // answered twice; an id is removed once its answer is received, after which a
            // still-listed request would be launched again.
            val inFlight = HashSet<String>()
            // Only one model completion and one PDF read run at a time, while own-key and HTTP
            // requests run concurrently.
            val modelLock = Mutex()
            val pdfLock = Mutex()
            var steps = 0
            // The start call takes stepLock like every step, so a late decide cannot interleave
            // with it.
            var out =
                stepLock.withLock {
                    withContext(options.io) { engine.start(options.session, request) }.also {
                        options.onStepBytes?.invoke(it.bytes)
                        _state.value = reduce(_state.value, it.output)
                    }.output
                }
            emit(out)
            // If the start output is already done or failed, it is emitted once and the loop never
            // runs.
            while (!out.done && out.error == null) {
                val ready = AnswersBuilder()
                var input = StepInput()
                if (options.deterministic) {
                    // Answer every request in order before the next step.
                    for (model in out.requests.model) ready.model.add(answerModel(model))
                    for (ownKey in out.requests.ownKey) ready.ownKey.add(answerOwnKey(ownKey))
                    for (http in out.requests.http) ready.http.add(answerHttp(http))
                    for (pdf in out.requests.pdf) ready.pdf.add(answerPdf(pdf))
                } else {
                    for (model in out.requests.model) {
                        if (inFlight.add(model.id)) {
                            launch { answered.send(model.id to modelLock.withLock { answerModel(model) }) }
                        }
                    }
                    for (ownKey in out.requests.ownKey) {
                        if (inFlight.add(ownKey.id)) {
                            // Own-key answers are wrapped in OwnKeyAnswer, unlike HTTP answers,
                            // though both are HttpAnswerInput values.
                            launch { answered.send(ownKey.id to OwnKeyAnswer(answerOwnKey(ownKey))) }
                        }
                    }
                    for (http in out.requests.http) {
                        if (inFlight.add(http.id)) {
                            launch { answered.send(http.id to answerHttp(http)) }
                        }
                    }
                    for (pdf in out.requests.pdf) {
                        if (inFlight.add(pdf.id)) {
                            launch { answered.send(pdf.id to pdfLock.withLock { answerPdf(pdf) }) }
                        }
                    }
                    // When the engine reports idle, the loop waits for the first answer, command
                    // or wakeMs timeout; with wakeMs null it waits until an answer or command
                    // arrives. When not idle, it steps again at once with whatever has arrived.
                    if (out.idle) {
                        select<Unit> {
                            answered.onReceive { (id, answer) ->
                                inFlight.remove(id)
                                ready.add(answer)
                            }
                            commands.onReceive { input = apply(input, it) }
                            val timeout = out.wakeMs
                            // For example, with wakeMs 500 and nothing arriving, the select ends
                            // after 500 ms and the engine is stepped with empty answers.
                            if (timeout != null) onTimeout(timeout.toLong()) {}
                        }
                    }
                }

                // Collect the answers and commands that arrived meanwhile.
                while (true) {
                    // tryReceive does not suspend; getOrNull yields null on an empty channel,
                    // which ends the drain.
                    val (id, answer) = answered.tryReceive().getOrNull() ?: break
                    inFlight.remove(id)
                    ready.add(answer)
                }
                while (true) {
                    input = apply(input, commands.tryReceive().getOrNull() ?: break)
                }
                // autoConfirm applies only while the phase name is "confirming" and no Confirm
                // command arrived; with autoConfirm true and no command, the step is sent with
                // confirm = true.
                if (out.phase?.name == "confirming" && input.confirm == null) {
                    options.autoConfirm?.let { input = input.copy(confirm = it) }
                }
                // Steps are numbered from 1 for the first step after start. Scripted fields
                // override queued ones, but decisions are concatenated: queued [a] plus scripted
                // [b] gives [a, b], and an empty result becomes null.
                steps++
                options.atStep?.invoke(steps)?.let { scripted ->
                    input =
                        input.copy(
                            stop = scripted.stop ?: input.stop,
                            decisions = ((input.decisions ?: emptyList()) + (scripted.decisions ?: emptyList())).takeIf { it.isNotEmpty() },
                            network = scripted.network ?: input.network,
                            confirm = scripted.confirm ?: input.confirm,
                        )
                }
                // Answers are built fresh each step; maxWaitMs is null in deterministic mode and
                // otherwise the option value (250 ms by default).
                input = input.copy(answers = ready.build(), maxWaitMs = if (options.deterministic) null else options.maxWaitMs)
                out =
                    stepLock.withLock {
                        withContext(options.io) { engine.step(options.session, input) }.also {
                            options.onStepBytes?.invoke(it.bytes)
                            _state.value = reduce(_state.value, it.output)
                        }.output
                    }
                emit(out)
            }
        }
    }

    /**
     * A later command of the same kind overwrites an earlier one, except Decide, which appends:
     * Confirm(true) then Confirm(false) leaves confirm = false.
     */
    private fun apply(
        input: StepInput,
        c: Command,
    ): StepInput =
        when (c) {
            Command.Stop -> input.copy(stop = true)
            is Command.Confirm -> input.copy(confirm = c.send)
            is Command.Decide -> input.copy(decisions = (input.decisions ?: emptyList()) + c.decision)
            is Command.Network -> input.copy(network = c.on)
        }

    /**
     * Failures become an error answer holding the exception's simple class name.
     * CancellationException is caught first and rethrown because it is itself an Exception and
     * would otherwise become an answer instead of cancelling.
     */
    private suspend fun answerModel(request: ModelRequest): ModelAnswerInput {
        val model = outside.localJudge ?: return ModelAnswerInput(id = request.id, error = "no local model")
        return try {
            ModelAnswerInput(id = request.id, text = model.complete(request))
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            ModelAnswerInput(id = request.id, error = error::class.java.simpleName)
        }
    }

    /**
     * Failures map to kinds: OwnKeyNotSent gives not_sent with its reason, IOException gives
     * network, any other exception gives fatal, and a missing sender gives not_sent with reason
     * "stopped".
     */
    private suspend fun answerOwnKey(request: OwnKeyRequest): HttpAnswerInput {
        val sender = outside.ownKey ?: return HttpAnswerInput(id = request.id, kind = "not_sent", reason = "stopped")
        return try {
            val response = sender.send(request)
            HttpAnswerInput(id = request.id, status = response.status, headers = response.headers, body = response.body)
        } catch (error: CancellationException) {
            throw error
        } catch (error: OwnKeyNotSent) {
            HttpAnswerInput(id = request.id, kind = "not_sent", reason = error.reason)
        } catch (error: IOException) {
            HttpAnswerInput(id = request.id, kind = "network", reason = error::class.java.simpleName)
        } catch (error: Exception) {
            HttpAnswerInput(id = request.id, kind = "fatal", reason = error::class.java.simpleName)
        }
    }

    /**
     * A missing HTTP judge gives kind unavailable; any thrown exception other than cancellation is
     * reported as kind network.
     */
    private suspend fun answerHttp(request: HttpRequest): HttpAnswerInput {
        val http = outside.http ?: return HttpAnswerInput(id = request.id, kind = "unavailable")
        return try {
            val response = http.get(request)
            HttpAnswerInput(id = request.id, status = response.status, headers = response.headers, body = response.body)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            HttpAnswerInput(id = request.id, kind = "network", reason = error::class.java.simpleName)
        }
    }

    /**
     * A missing PDF judge and any failure to read both yield PdfLines.cannotOpen().
     */
    private suspend fun answerPdf(request: PdfRequest): PdfAnswerInput {
        val pdfs = outside.pdfs ?: return PdfAnswerInput(request.id, PdfLines.cannotOpen())
        return try {
            PdfAnswerInput(request.id, pdfs.lines(request.pdf, request.maxPages))
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            PdfAnswerInput(request.id, PdfLines.cannotOpen())
        }
    }

    companion object {
        /**
         * Folds a [StepOutput]'s events and fields into the state, returning a fresh snapshot that
         * keeps the session.
         */
        fun reduce(
            s: CheckState,
            o: StepOutput,
        ): CheckState {
            var claims = s.claims
            var mode = s.mode
            var reason = s.reason
            val results = s.results.toMutableList()
            var counts = s.counts

            for (event in o.events) {
                // Event types other than the five handled here are ignored.
                when (event.type) {
                    "started" -> {
                        // A null claim count becomes 0. Results are reset to that many nulls only
                        // when the size differs, so with claims 3 and an empty list the results
                        // become [null, null, null], while a list already of size 3 is kept.
                        claims = event.claims ?: 0
                        mode = event.mode
                        reason = event.reason
                        if (results.size != claims) {
                            results.clear()
                            repeat(claims) { results.add(null) }
                        }
                    }
                    "judged", "ruled" -> {
                        val i = event.index
                        if (i != null) {
                            // The list grows with nulls to reach the index: index 4 on a list of
                            // size 2 gives size 5 with slots 2 and 3 null.
                            while (results.size <= i) results.add(null)
                            results[i] = event.result
                        }
                    }
                    "finished" ->
                        event.results?.forEachIndexed { i, r ->
                            if (i < results.size) results[i] = r else results.add(r)
                        }
                    "rulesFinished" -> counts = event.counts
                }
            }

            // Fields the output omits keep their previous value. Phase and reusedAnswers are
            // always replaced, declined stays true once set, trailVersion rises by one whenever a
            // trail is present, and an error also marks the check done.
            return s.copy(
                phase = Phase.of(o.phase),
                claims = claims,
                mode = mode,
                reason = reason,
                results = results,
                counts = counts,
                health = o.healthReport ?: s.health,
                healthJson = o.health ?: s.healthJson,
                trail = o.trail ?: s.trail,
                trailVersion = if (o.trail != null) s.trailVersion + 1 else s.trailVersion,
                decisions = o.decisions ?: s.decisions,
                quote = o.quote ?: s.quote,
                ownKeyReport = o.ownKeyReport ?: s.ownKeyReport,
                reusedAnswers = o.reusedAnswers,
                declined = s.declined || o.declined,
                error = o.error ?: s.error,
                healthCache = o.healthCache ?: s.healthCache,
                done = o.done || o.error != null,
            )
        }
    }
}
