package com.bradania.check.engine

import kotlinx.coroutines.flow.FlowCollector

internal class StepOutputEmitter(
    private val collector: FlowCollector<StepOutput>,
) {
    suspend fun run(output: StepOutput) {
        // Suspends until the collector has taken the output.
        collector.emit(output)
    }
}
