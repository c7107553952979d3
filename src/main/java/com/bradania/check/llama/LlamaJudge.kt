package com.bradania.check.llama

import java.io.ByteArrayOutputStream
import java.text.BreakIterator
import java.util.concurrent.CancellationException

/**
 * A native language model used as a judge. Decoding is greedy, with special tokens other than
 * end-of-generation banned from the output.
 */
class LlamaJudge private constructor(
    private val model: Long,
    private val ctx: Long,
) : AutoCloseable {

    /** Why loading the model or generating failed. */
    class Failure(val reason: Reason, message: String) : Exception(message) {
        enum class Reason { MODEL_LOAD_FAILED, CONTEXT_INIT_FAILED, DECODE_FAILED, PROMPT_TOO_LONG }
    }

    /** How the last [generate] went: token counts and timings. */
    data class Stats(
        val promptTokens: Int,
        val outputTokens: Int,
        val promptMillis: Long,
        val generateMillis: Long,
    ) {
        /** Prompt ingestion speed; 0 when no time was measured. */
        val promptTokensPerSecond: Double
            get() = if (promptMillis > 0) promptTokens * 1000.0 / promptMillis else 0.0

        /** Generation speed; 0 when no time was measured. */
        val outputTokensPerSecond: Double
            get() = if (generateMillis > 0) outputTokens * 1000.0 / generateMillis else 0.0
    }

    /** The most recent completed attempt's numbers; `null` if it never completed. */
    @Volatile
    var lastStats: Stats? = null
        private set

    private var closed = false

    private val vocab = LlamaRuntime.vocabCount(model)
    private val banned: IntArray
    private val literals: List<String>
    /**
     * Rendered once with the placeholder slots and reused for every prompt.
     */
    private val rendered = LlamaRuntime.chatPrompt(model, PromptTemplate.SYSTEM_SLOT, PromptTemplate.USER_SLOT)
    private val closesThinking = LlamaRuntime.templateHasThinking(model)

    init {
        // Tokens with any of the 0x1b attribute bits are never sampled, unless they end generation.
        // Those with bit 0x10 that render as more than one character are also kept as literals,
        // so that [tokens] can keep user text from turning into them.
        val ban = ArrayList<Int>()
        val lit = ArrayList<String>()
        for (id in 0 until vocab) {
            val attr = LlamaRuntime.tokenAttr(model, id)
            if ((attr and 0x1b) == 0) continue
            if (!LlamaRuntime.tokenIsEog(model, id)) ban.add(id)
            if ((attr and 0x10) != 0) {
                val piece = LlamaRuntime.tokenToPiece(model, id).toString(Charsets.UTF_8)
                // One-character pieces are not kept as literals, so user text is not split on
                // them.
                if (characters(piece) > 1) lit.add(piece)
            }
        }
        banned = ban.toIntArray()
        literals = lit
    }

    /**
     * Token sequence of the chat prompt built from [system] and [user].
     */
    fun tokens(system: String, user: String): IntArray {
        val out = ArrayList<Int>()
        PromptTemplate.segments(rendered, system, user, closesThinking).forEachIndexed { i, seg ->
            if (seg.isTemplate) {
                // Template text: markers become special tokens; special tokens such as BOS are added only for the first segment.
                out.addAll(LlamaRuntime.tokenizeEx(model, seg.text, addSpecial = i == 0, parseSpecial = true).asList())
            } else {
                // User data: no special tokens added or parsed, and split at the special literals
                // (see [PromptTemplate.piecesBreaking]) so that none of them forms inside the data.
                PromptTemplate.piecesBreaking(literals, seg.text).forEach { piece ->
                    if (piece.isNotEmpty()) out.addAll(LlamaRuntime.tokenizeEx(model, piece, addSpecial = false, parseSpecial = false).asList())
                }
            }
        }
        return out.toIntArray()
    }

    /** The single token [text] parses to with special tokens allowed, or `null` if it is not exactly one token. */
    fun controlToken(text: String): Int? = LlamaRuntime.tokenizeEx(model, text, addSpecial = false, parseSpecial = true).singleOrNull()

    /**
     * Generates the reply to [system] and [user], at most [maxTokens] tokens, stopping at end of
     * generation or as soon as the JSON object closes.
     *
     * Native errors throw a [Failure]; [isCancelled] returning `true` throws a [CancellationException].
     */
    fun generate(
        system: String,
        user: String,
        maxTokens: Int,
        isCancelled: () -> Boolean = { false },
    ): String {
        // Using a closed judge throws IllegalStateException instead of reaching freed native
        // handles.
        check(!closed) { "closed" }

        val started = System.nanoTime()
        val prompt = tokens(system, user)
        // Checked before the context is cleared, so an empty token list leaves it untouched.
        if (prompt.isEmpty()) throw Failure(Failure.Reason.DECODE_FAILED, "empty prompt")

        // Room for the answer in the context; too little of it means the prompt is too long.
        val room = CONTEXT_SIZE - prompt.size
        if (room <= 32)
            throw Failure(Failure.Reason.PROMPT_TOO_LONG, "${prompt.size} tokens")
        // Every decoded position stays below CONTEXT_SIZE, at most prompt.size + budget - 1. With
        // a 4000-token prompt, room is 96 and at most 95 tokens are generated.
        val budget = minOf(maxTokens, room - 1)

        // Fresh context for each request.
        LlamaRuntime.memoryClear(ctx)

        // Ingest the prompt in batches of [BATCH_SIZE].
        var pos = 0
        while (pos < prompt.size) {
            val end = minOf(pos + BATCH_SIZE, prompt.size)
            // Only the final batch is flagged last, and the first logits read in the loop belong
            // to its final token.
            if (LlamaRuntime.decode(ctx, prompt.copyOfRange(pos, end), pos, /* last = */ end == prompt.size) != 0)
                throw Failure(Failure.Reason.DECODE_FAILED, "prompt")
            // Cancelling mid-ingestion leaves a partial context, which the memoryClear at the next
            // call discards.
            if (isCancelled()) throw CancellationException("cancelled")
            pos = end
        }
        val promptDone = System.nanoTime()

        val out = ByteArrayOutputStream()
        var next = prompt.size
        val stopper = JsonEnd()
        var produced = 0

        // One array to reuse in the loop.
        val step = IntArray(1)

        for (i in 0 until budget) {
            if (isCancelled()) throw CancellationException("cancelled")

            val logits = LlamaRuntime.logits(ctx, vocab) ?: throw Failure(Failure.Reason.DECODE_FAILED, "no logits")
            val token = Greedy.pick(logits, banned)
            // The end-of-generation token is neither written nor counted.
            if (LlamaRuntime.tokenIsEog(model, token)) break

            val piece = LlamaRuntime.tokenToPiece(model, token)
            out.write(piece)
            produced++

            // Stop as soon as the JSON object closes.
            if (stopper.feed(piece)) break

            // The picked token is decoded at the next position so that the following step reads
            // its logits. A token that closed the JSON is never decoded.
            step[0] = token
            if (LlamaRuntime.decode(ctx, step, pos = next, last = true) != 0)
                throw Failure(Failure.Reason.DECODE_FAILED, "token")
            next++
        }

        // Reached only when the loop ends normally. A throw leaves the previous stats in place.
        lastStats = Stats(
            promptTokens = prompt.size,
            outputTokens = produced,
            promptMillis = (promptDone - started) / 1_000_000,
            generateMillis = (System.nanoTime() - promptDone) / 1_000_000,
        )
        // A character cut off by the token budget decodes to U+FFFD at the end; drop it.
        return out.toByteArray().toString(Charsets.UTF_8).trimEnd('\uFFFD')
    }

    override fun close() {
        // A second close returns here, so the native handles are freed once. The context is freed
        // before the model it was made from.
        if (closed) return
        closed = true
        LlamaRuntime.contextFree(ctx)
        LlamaRuntime.modelFree(model)
    }

    companion object {
        /** Context length in tokens. */
        const val CONTEXT_SIZE = 4096
        /** Tokens per decode call while ingesting the prompt. */
        const val BATCH_SIZE = 512

        /** All cores but two, and at least two. */
        fun defaultThreads(): Int = maxOf(2, Runtime.getRuntime().availableProcessors() - 2)

        /**
         * Loads the model at [path]. On a [Failure] it tries again as long as [LlamaRuntime.fallBack]
         * returns `true`, otherwise the failure is thrown.
         */
        fun open(path: String, threads: Int = defaultThreads()): LlamaJudge {
            // Each retry runs openOnce from scratch, including backendInit and the model load.
            while (true) {
                try {
                    return openOnce(path, threads)
                } catch (failure: Failure) {
                    // No fallback left: give up.
                    if (!LlamaRuntime.fallBack()) throw failure
                }
            }
        }

        private fun openOnce(path: String, threads: Int): LlamaJudge {
            if (!LlamaRuntime.available) throw Failure(Failure.Reason.MODEL_LOAD_FAILED, "bradania_llama is not loadable")
            LlamaRuntime.backendInit()
            val model = LlamaRuntime.modelLoad(path, gpuLayers = LlamaRuntime.gpuLayers)
            if (model == 0L) throw Failure(Failure.Reason.MODEL_LOAD_FAILED, "could not load the model")

            val ctx = LlamaRuntime.contextNew(model, CONTEXT_SIZE, BATCH_SIZE, threads)
            if (ctx == 0L) {
                // Freed here because no LlamaJudge owns it yet. Otherwise each failed attempt in
                // open would keep a loaded model.
                LlamaRuntime.modelFree(model)
                throw Failure(Failure.Reason.CONTEXT_INIT_FAILED, "could not make a context")
            }
            return LlamaJudge(model, ctx)
        }

        /** Number of user-perceived characters in [text] (composite sequences count as one). */
        internal fun characters(text: String): Int {
            val it = BreakIterator.getCharacterInstance()
            it.setText(text)
            var n = 0
            // A letter plus a combining accent counts as 1, "ab" counts as 2, and an empty string
            // counts as 0.
            while (it.next() != BreakIterator.DONE) n++
            return n
        }
    }
}
