package com.bradania.check.ui

import com.bradania.check.app.CheckEvent
import kotlinx.coroutines.flow.FlowCollector

/** Forwards every collected check event to [CheckRun.handle]. */
class CheckEventCollector(private val target: CheckRun) : FlowCollector<CheckEvent> {
    /**
     * Flow collection is sequential, so each event is handled before the next one arrives.
     */
    override suspend fun emit(value: CheckEvent) = target.handle(value)
}
