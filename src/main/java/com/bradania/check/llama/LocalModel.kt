package com.bradania.check.llama

import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * The single, model-wide home for the on-device weights.
 *
 * Every consumer of the file borrows from here, so the weights are opened once and the model
 * stays open only while somebody is using it.
 */
object LocalModel {

    // Everything touching the model runs on one background daemon thread, at slightly below
    // normal priority.
    private val dispatcher = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "bradania-check-model").apply {
            isDaemon = true
            priority = Thread.NORM_PRIORITY - 1
        }
    }.asCoroutineDispatcher()
    private val scope = CoroutineScope(dispatcher)

    /**
     * judge and openPath are read and written only on the model thread, while users is guarded by
     * this object's lock.
     */
    private var judge: LlamaJudge? = null
    private var openPath: String? = null
    private var users = 0

    /** Stats of the most recent generation, whoever produced it. */
    @Volatile
    var lastStats: LlamaJudge.Stats? = null
        private set

    /** Call from an [LocalTextGenerator] instance that is about to use the model. */
    @Synchronized
    fun acquire() {
        users += 1
    }

    /** The instance is closing. Frees the weights once the last user is gone. */
    @Synchronized
    fun release() {
        // An unmatched release stops at zero rather than going negative, so a later acquire still
        // counts as a user.
        users = (users - 1).coerceAtLeast(0)
        // The close is queued on the model thread, behind any generation already running there.
        if (users == 0) scope.launch { closeIfUnused() }
    }

    /** Closes the weights on the model thread without waiting for it. */
    fun unloadSoon() {
        // This ignores the user count, and the next complete simply reopens the file.
        scope.launch { closeNow() }
    }

    /** Closes the weights unconditionally. Blocks until the model thread has done it. */
    fun unload() = runBlocking(dispatcher) { closeNow() }

    private fun closeIfUnused() {
        // This is re-read under the lock because an acquire that arrived after the close was
        // queued keeps the weights open.
        if (synchronized(this) { users } > 0) return
        closeNow()
    }

    private fun closeNow() {
        judge?.close()
        judge = null
        openPath = null
    }

    /**
     * A single prompt→text completion. Shared by all consumers so the loading, the cancellation
     * plumbing and the error mapping have exactly one implementation.
     *
     * A cancelled caller stops generation — [maxTokens] only bounds the ceiling.
     *
     * @throws TextGenerationException when the model cannot be opened, generation fails, or the
     *   input does not fit the context window.
     */
    suspend fun complete(file: File, system: String, user: String, maxTokens: Int): String =
        withContext(dispatcher) {
            // The job whose cancellation stops generation.
            val callerJob = currentCoroutineContext().job
            val judge = open(file)
            try {
                // The stop check is polled during generation and turns true once the caller is
                // cancelled.
                judge.generate(system, user, maxTokens) { !callerJob.isActive }.also {
                    // Only a successful generation updates the stats.
                    lastStats = judge.lastStats
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: LlamaJudge.Failure) {
                throw TextGenerationException(
                    when (e.reason) {
                        // Only an over-long prompt keeps its own reason, and every other failure
                        // becomes FAILED.
                        LlamaJudge.Failure.Reason.PROMPT_TOO_LONG ->
                            TextGenerationException.Reason.PROMPT_TOO_LONG
                        else -> TextGenerationException.Reason.FAILED
                    },
                    cause = e,
                )
            }
        }

    /** Runs on [dispatcher] only, so no two coroutines ever touch the native context at once. */
    private fun open(file: File): LlamaJudge {
        val current = judge
        // The same path reuses the open weights, while any other path closes them first, so at
        // most one file is open at a time.
        if (current != null && openPath == file.path) return current

        closeNow()
        // A missing file still leaves the previous weights closed.
        if (!file.isFile) throw TextGenerationException(TextGenerationException.Reason.UNAVAILABLE)
        val opened = try {
            LlamaJudge.open(file.path)
        } catch (e: LlamaJudge.Failure) {
            throw TextGenerationException(TextGenerationException.Reason.UNAVAILABLE, cause = e)
        }
        // This is stored only after a successful open, so a failed open leaves nothing cached and
        // the next call retries.
        judge = opened
        openPath = file.path
        return opened
    }
}
