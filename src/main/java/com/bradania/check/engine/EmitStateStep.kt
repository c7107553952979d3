package com.bradania.check.engine

import kotlinx.coroutines.flow.FlowCollector

internal class EmitStateStep(
    private val collector: FlowCollector<CheckState>,
    private val driver: CheckDriver,
) {
    /**
     * The step output is ignored; every call emits the driver's current state.
     */
    suspend operator fun invoke(@Suppress("UNUSED_PARAMETER") step: StepOutput) {
        collector.emit(driver._state.value)
    }
}
