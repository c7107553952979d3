package com.bradania.check.llama

import java.io.File

/**
 * Decides whether the judge model is offered and usable on this machine.
 */
object JudgeModelGate {
    enum class Availability {
        AVAILABLE,
        /** Not offered on this market, or the engine cannot load. */
        NOT_OFFERED,

        /** Offered, but total memory is under the floor. */
        LOW_MEMORY,
    }

    /** Offered everywhere except mainland. */
    fun isOffered(mainland: Boolean): Boolean = !mainland

    fun availability(
        offered: Boolean,
        totalMemory: Long,
        minimumMemory: Long = JudgeModelFile.MINIMUM_MEMORY,
        engine: Boolean = true,
    ): Availability = when {
        // Offer and engine are checked before memory, so a low-memory machine without the engine
        // reports NOT_OFFERED.
        !offered || !engine -> Availability.NOT_OFFERED
        totalMemory < minimumMemory -> Availability.LOW_MEMORY
        else -> Availability.AVAILABLE
    }

    /** Whether the llama engine loads in this process. */
    fun engineLoads(): Boolean = LlamaRuntime.available

    /**
     * This is null on mainland or when the file is absent or the wrong length.
     */
    fun modelFile(directory: File, mainland: Boolean): File? = JudgeModelFile.file(directory)
        .takeIf { isOffered(mainland) && JudgeModelFile.isInstalled(directory) }

}
