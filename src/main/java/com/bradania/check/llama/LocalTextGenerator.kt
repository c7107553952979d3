package com.bradania.check.llama

import java.io.File

/**
 * A [TextGenerator] backed by the downloaded on-device model.
 *
 * All heavy lifting happens on the shared [LocalModel] worker thread, off the caller's
 * coroutine context; cancelling the caller stops generation.
 *
 * The generator takes a lease on the model from its first call until it is closed, and the
 * weights are freed when the last user lets go.
 */
class LocalTextGenerator(
    /** Resolved on every call; null when the model is not available. */
    private val modelFile: () -> File?,
) : TextGenerator, AutoCloseable {

    override val name = JudgeModelFile.JUDGE_NAME

    /**
     * This is true from the first complete until close and is guarded by this instance's lock.
     */
    private var holding = false

    override suspend fun complete(system: String, user: String, maxTokens: Int): String {
        // The file is resolved before taking a lease, so an unavailable model never counts as a
        // user.
        val file = modelFile() ?: throw TextGenerationException(TextGenerationException.Reason.UNAVAILABLE)
        synchronized(this) {
            // Each instance takes one lease, however many calls it makes.
            if (!holding) {
                LocalModel.acquire()
                holding = true
            }
        }
        return LocalModel.complete(file, system, user, maxTokens)
    }

    override fun close() {
        // The flag is read and cleared together, so repeated or concurrent closes release only
        // once, and a later complete takes a new lease.
        val release = synchronized(this) {
            holding.also { holding = false }
        }
        if (release) LocalModel.release()
    }
}
