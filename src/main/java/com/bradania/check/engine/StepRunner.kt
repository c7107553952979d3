package com.bradania.check.engine

import kotlin.jvm.internal.Ref

internal class StepRunner(
    private val driver: CheckDriver,
    private val input: Ref.ObjectRef<StepInput>,
) {
    /**
     * Reads the Ref when run, not when built, so it sends whatever input the last CommandStep
     * stored.
     */
    fun run(): CheckEngine.StepBytes = driver.engine.step(driver.options.session, input.element)
}
