package com.bradania.check.app

/**
 * Whether the on-device judge is offered, and in which shape.
 */
object JudgeModelGate {

    /** Mainland is gated unless the build is sideloaded. */
    fun gatesMainland(sideload: Boolean): Boolean = !sideload

    /** False on mainland when the gate applies, where the local judge is not offered. */
    fun isOffered(mainland: Boolean, sideload: Boolean): Boolean = !mainland || !gatesMainland(sideload)

    /**
     * NOT_OFFERED is a market limit, LOW_MEMORY a device limit.
     */
    enum class Availability { AVAILABLE, NOT_OFFERED, LOW_MEMORY }

    /**
     * The market check comes first, so a device that is not offered reports NOT_OFFERED even when
     * its memory is also too low.
     */
    fun availability(
        offered: Boolean,
        physicalMemory: Long,
        minimumMemory: Long = JudgeModelFile.MINIMUM_MEMORY,
    ): Availability =
        when {
            !offered -> Availability.NOT_OFFERED
            // Strictly below: memory exactly equal to the minimum counts as AVAILABLE.
            physicalMemory < minimumMemory -> Availability.LOW_MEMORY
            else -> Availability.AVAILABLE
        }
}
