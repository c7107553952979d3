package com.bradania.check.engine

import kotlin.jvm.internal.Ref

internal class CommandStep(
    private val input: Ref.ObjectRef<StepInput>,
    private val driver: CheckDriver,
) {
    /**
     * Replaces the shared input with the driver's result, so a later StepRunner holding the same
     * Ref sends the updated input.
     */
    fun run(command: CheckDriver.Command) {
        input.element = driver.apply(input.element, command)
    }
}
