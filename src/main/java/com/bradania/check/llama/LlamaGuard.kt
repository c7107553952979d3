package com.bradania.check.llama

import java.io.File

/**
 * Пометки на диске о том, какой шаг нативного движка сейчас выполняется.
 *
 * Перед шагом в файл-пометку пишется его название, после шага файл удаляется. Если процесс погиб
 * внутри движка, пометка остаётся, и следующий запуск видит, на каком шаге это случилось.
 */
object LlamaGuard {

    /** Каталог для пометок; `null` — пометки не ведутся. */
    @Volatile var directory: File? = null

    /** Файл пометки для [engine]; без [engine] — общий файл. `null`, пока [directory] не задан. */
    internal fun marker(engine: String?): File? = directory?.let {
        val stamp = if (engine == null) "judge-engine.marker" else "judge-engine-$engine.marker"
        File(it, stamp)
    }

    /** Шаг из общей пометки, см. [diedIn]. */
    val diedIn: String?
        get() = diedIn(null)

    /** Шаг, на котором прошлый процесс погиб в движке [engine], или `null`, если пометки нет или её не прочесть. */
    fun diedIn(engine: String?): String? =
        marker(engine)?.takeIf { it.isFile }?.let { runCatching { it.readText() }.getOrNull() }

    /** Есть ли общая пометка. */
    val stopped: Boolean
        get() = diedIn != null

    /** Есть ли пометка для [engine]. */
    fun stopped(engine: String?) = diedIn(engine) != null

    /** Удаляет общую пометку и пометки всех движков. */
    fun reset() {
        marker(null)?.delete()
        // The shared file has no dash after "judge-engine", so this pattern misses it, which is
        // why it is deleted separately above.
        directory?.listFiles { file ->
            file.name.startsWith("judge-engine-") && file.name.endsWith(".marker")
        }?.forEach { it.delete() }
    }

    /** Записывает [step] в пометку [engine] на время [block] и удаляет её, когда [block] завершился. Ошибки записи не мешают [block]. */
    internal inline fun <T> guarded(step: String, engine: String? = null, block: () -> T): T {
        // Resolved once, so the file written is the one deleted even if directory changes while
        // block runs.
        val marker = marker(engine)
        if (marker != null) runCatching {
            marker.parentFile?.mkdirs()
            marker.writeText(step)
        }
        try {
            return block()
        } finally {
            // Runs on both return and throw, so a marker outlives the block only when the process
            // dies inside it.
            marker?.delete()
        }
    }
}
