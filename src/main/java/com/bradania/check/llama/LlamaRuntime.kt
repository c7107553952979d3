package com.bradania.check.llama

import java.io.File
import java.lang.foreign.Arena
import java.lang.foreign.FunctionDescriptor
import java.lang.foreign.Linker
import java.lang.foreign.MemorySegment
import java.lang.foreign.SymbolLookup
import java.lang.foreign.ValueLayout
import java.lang.invoke.MethodHandle

/**
 * The foreign-function binding to the bradania_llama library.
 *
 * Every native call goes through the binding [LlamaEngines] chose. Native handles are addresses
 * held as Longs, 0 meaning failure. The library's C symbols are named here and nowhere else.
 */
object LlamaRuntime {

    /** Layers offloaded to the GPU on the Vulkan engine: all of them. */
    private const val ALL_LAYERS = 999

    /** Whether an engine library is bound in this process. */
    val available: Boolean
        get() = LlamaEngines.current != null

    /** Layers to offload for the chosen engine; 0 keeps the whole model on the CPU. */
    val gpuLayers: Int
        get() = if (LlamaEngines.current?.engine == LlamaEngines.Engine.VULKAN) ALL_LAYERS else 0

    private val binding: Binding
        get() = LlamaEngines.current ?: throw IllegalStateException("bradania_llama is not loadable")

    /** See [LlamaEngines.fallBack]. */
    fun fallBack(): Boolean = LlamaEngines.fallBack()

    fun backendInit() {
        val b = binding
        LlamaGuard.guarded("backend", b.engine.wire) { b.backendInit() }
    }

    /** The loaded model's handle, or 0 when the file cannot be loaded. */
    fun modelLoad(path: String, gpuLayers: Int): Long {
        val b = binding
        return LlamaGuard.guarded("load", b.engine.wire) { b.modelLoad(path, gpuLayers) }
    }

    /** A new context's handle, or 0 when it cannot be made. */
    fun contextNew(model: Long, nCtx: Int, nBatch: Int, threads: Int): Long {
        val b = binding
        return LlamaGuard.guarded("context", b.engine.wire) { b.contextNew(model, nCtx, nBatch, threads) }
    }

    fun modelFree(model: Long) = binding.modelFree(model)

    fun contextFree(ctx: Long) = binding.contextFree(ctx)

    fun vocabCount(model: Long): Int = binding.vocabCount(model)

    /** The model's chat template rendered with [system] and [user], or null when it has none. */
    fun chatPrompt(model: Long, system: String, user: String): String? = binding.chatPrompt(model, system, user)

    fun templateHasThinking(model: Long): Boolean = binding.templateHasThinking(model)

    fun tokenAttr(model: Long, id: Int): Int = binding.tokenAttr(model, id)

    fun tokenIsEog(model: Long, id: Int): Boolean = binding.tokenIsEog(model, id)

    /** The bytes [id] stands for; a UTF-8 character may be split across tokens. */
    fun tokenToPiece(model: Long, id: Int): ByteArray = binding.tokenToPiece(model, id)

    fun tokenizeEx(model: Long, text: String, addSpecial: Boolean, parseSpecial: Boolean): IntArray =
        binding.tokenize(model, text, addSpecial, parseSpecial)

    /** Empties the context's memory, so the next decode starts at position 0. */
    fun memoryClear(ctx: Long) = binding.memoryClear(ctx)

    /** Decodes [tokens] from position [pos]; [last] asks for the logits of the final token. 0 is success. */
    fun decode(ctx: Long, tokens: IntArray, pos: Int, last: Boolean): Int = binding.decode(ctx, tokens, pos, last)

    /** A fresh copy of the last token's [nVocab] logits, or null when there are none. */
    fun logits(ctx: Long, nVocab: Int): FloatArray? = binding.logits(ctx, nVocab)

    /**
     * One opened engine library: its C functions, bound once when it is opened. Opening throws
     * when a symbol is missing.
     */
    class Binding(
        val engine: LlamaEngines.Engine,
        val file: File,
        private val lookup: SymbolLookup,
    ) {
        private val linker = Linker.nativeLinker()

        private fun bind(symbol: String, result: ValueLayout?, vararg args: ValueLayout): MethodHandle =
            linker.downcallHandle(
                lookup.find(symbol).orElseThrow { UnsatisfiedLinkError("${file.name}: no $symbol") },
                if (result == null) FunctionDescriptor.ofVoid(*args) else FunctionDescriptor.of(result, *args),
            )

        private val INT = ValueLayout.JAVA_INT
        private val LONG = ValueLayout.JAVA_LONG
        private val PTR = ValueLayout.ADDRESS

        private val apiVersion = bind("bradania_llama_api_version", INT)
        private val backendInitFn = bind("bradania_llama_backend_init", null)
        private val logToFileFn = bind("bradania_llama_log_to_file", null, PTR)
        private val deviceCount = bind("bradania_llama_device_count", INT)
        private val deviceType = bind("bradania_llama_device_type", INT, INT)
        private val deviceName = bind("bradania_llama_device_name", PTR, INT)
        private val deviceDescription = bind("bradania_llama_device_description", PTR, INT)
        private val deviceMemoryFree = bind("bradania_llama_device_memory_free", LONG, INT)
        private val deviceMemoryTotal = bind("bradania_llama_device_memory_total", LONG, INT)
        private val modelLoadFn = bind("bradania_llama_model_load", PTR, PTR, INT)
        private val modelFreeFn = bind("bradania_llama_model_free", null, PTR)
        private val contextNewFn = bind("bradania_llama_context_new", PTR, PTR, INT, INT, INT)
        private val contextFreeFn = bind("bradania_llama_context_free", null, PTR)
        private val vocabCountFn = bind("bradania_llama_vocab_count", INT, PTR)
        private val chatPromptFn = bind("bradania_llama_chat_prompt", INT, PTR, PTR, PTR, PTR, INT)
        private val templateHasThinkingFn = bind("bradania_llama_template_has_thinking", INT, PTR)
        private val tokenAttrFn = bind("bradania_llama_token_attr", INT, PTR, INT)
        private val tokenIsEogFn = bind("bradania_llama_token_is_eog", INT, PTR, INT)
        private val tokenToPieceFn = bind("bradania_llama_token_to_piece", INT, PTR, INT, PTR, INT)
        private val tokenizeFn = bind("bradania_llama_tokenize", INT, PTR, PTR, INT, PTR, INT, INT, INT)
        private val memoryClearFn = bind("bradania_llama_memory_clear", null, PTR)
        private val decodeFn = bind("bradania_llama_decode", INT, PTR, PTR, INT, INT, INT)
        private val logitsFn = bind("bradania_llama_logits", PTR, PTR)

        /** The library's API level; bindings below 2 are not used. */
        val api: Int = apiVersion.invokeWithArguments() as Int

        /** Models loaded through this binding and not yet freed. */
        @Volatile var liveModels = 0
            private set

        private var initialised = false

        /** Starts the library's backends once for this binding; later calls do nothing. */
        @Synchronized
        fun backendInit() {
            if (initialised) return
            backendInitFn.invokeWithArguments()
            initialised = true
        }

        /** The devices the library reports; call after [backendInit]. */
        fun devices(): List<LlamaEngines.Device> = (0 until deviceCount.invokeWithArguments() as Int).map { i ->
            LlamaEngines.Device(
                index = i,
                type = deviceType.invokeWithArguments(i) as Int,
                name = string(deviceName.invokeWithArguments(i) as MemorySegment),
                description = string(deviceDescription.invokeWithArguments(i) as MemorySegment),
                memoryFree = deviceMemoryFree.invokeWithArguments(i) as Long,
                memoryTotal = deviceMemoryTotal.invokeWithArguments(i) as Long,
            )
        }

        /** Sends the library's own log lines to the end of [file]. */
        fun logToFile(file: File) {
            Arena.ofConfined().use { a -> logToFileFn.invokeWithArguments(a.allocateFrom(file.absolutePath)) }
        }

        internal fun modelLoad(path: String, gpuLayers: Int): Long = Arena.ofConfined().use { a ->
            val model = (modelLoadFn.invokeWithArguments(a.allocateFrom(path), gpuLayers) as MemorySegment).address()
            if (model != 0L) liveModels++
            model
        }

        internal fun modelFree(model: Long) {
            if (model == 0L) return
            modelFreeFn.invokeWithArguments(handle(model))
            liveModels--
        }

        internal fun contextNew(model: Long, nCtx: Int, nBatch: Int, threads: Int): Long =
            (contextNewFn.invokeWithArguments(handle(model), nCtx, nBatch, threads) as MemorySegment).address()

        internal fun contextFree(ctx: Long) {
            if (ctx != 0L) contextFreeFn.invokeWithArguments(handle(ctx))
        }

        internal fun vocabCount(model: Long): Int = vocabCountFn.invokeWithArguments(handle(model)) as Int

        internal fun chatPrompt(model: Long, system: String, user: String): String? = Arena.ofConfined().use { a ->
            val s = a.allocateFrom(system)
            val u = a.allocateFrom(user)
            var cap = 4096
            do {
                val buf = a.allocate(cap.toLong())
                // The length without the terminator; negative when the model has no template.
                val n = chatPromptFn.invokeWithArguments(handle(model), s, u, buf, cap) as Int
                val short = n >= cap
                if (short) cap = n + 1
                else if (n >= 0) return@use String(buf.asSlice(0, n.toLong()).toArray(ValueLayout.JAVA_BYTE), Charsets.UTF_8)
            } while (short)
            null
        }

        internal fun templateHasThinking(model: Long): Boolean =
            templateHasThinkingFn.invokeWithArguments(handle(model)) as Int != 0

        internal fun tokenAttr(model: Long, id: Int): Int = tokenAttrFn.invokeWithArguments(handle(model), id) as Int

        internal fun tokenIsEog(model: Long, id: Int): Boolean =
            tokenIsEogFn.invokeWithArguments(handle(model), id) as Int != 0

        internal fun tokenToPiece(model: Long, id: Int): ByteArray = Arena.ofConfined().use { a ->
            var cap = 64
            var buf: MemorySegment
            var n: Int
            do {
                buf = a.allocate(cap.toLong())
                // A negative answer is the room the piece needs.
                n = tokenToPieceFn.invokeWithArguments(handle(model), id, buf, cap) as Int
                if (n < 0) cap = -n
            } while (n < 0)
            buf.asSlice(0, n.toLong()).toArray(ValueLayout.JAVA_BYTE)
        }

        internal fun tokenize(model: Long, text: String, addSpecial: Boolean, parseSpecial: Boolean): IntArray =
            Arena.ofConfined().use { a ->
                val bytes = text.toByteArray(Charsets.UTF_8)
                val src = a.allocate(maxOf(1, bytes.size).toLong())
                MemorySegment.copy(bytes, 0, src, ValueLayout.JAVA_BYTE, 0, bytes.size)
                var cap = bytes.size + 8
                var out: MemorySegment
                var n: Int
                do {
                    out = a.allocate(ValueLayout.JAVA_INT, cap.toLong())
                    // A negative answer is the number of tokens the text needs.
                    n = tokenizeFn.invokeWithArguments(
                        handle(model), src, bytes.size, out, cap, flag(addSpecial), flag(parseSpecial),
                    ) as Int
                    if (n < 0) cap = -n
                } while (n < 0)
                out.asSlice(0, n * 4L).toArray(ValueLayout.JAVA_INT)
            }

        internal fun memoryClear(ctx: Long) {
            memoryClearFn.invokeWithArguments(handle(ctx))
        }

        internal fun decode(ctx: Long, tokens: IntArray, pos: Int, last: Boolean): Int = Arena.ofConfined().use { a ->
            val batch = a.allocateFrom(ValueLayout.JAVA_INT, *tokens)
            decodeFn.invokeWithArguments(handle(ctx), batch, tokens.size, pos, flag(last)) as Int
        }

        internal fun logits(ctx: Long, nVocab: Int): FloatArray? {
            val row = logitsFn.invokeWithArguments(handle(ctx)) as MemorySegment
            if (row.address() == 0L) return null
            // Copied out of native memory, so the caller may change it freely.
            return row.reinterpret(nVocab * 4L).toArray(ValueLayout.JAVA_FLOAT)
        }

        private fun handle(address: Long): MemorySegment = MemorySegment.ofAddress(address)

        private fun flag(on: Boolean): Int = if (on) 1 else 0

        private fun string(text: MemorySegment): String =
            if (text.address() == 0L) "" else text.reinterpret(Long.MAX_VALUE).getString(0)
    }
}
