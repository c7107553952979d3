package com.bradania.check.engine

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** Answers a model request while holding [model], so model answers run one at a time;
 *  the answer is sent on after the lock is released. */
internal class ModelAnswerStep(
    private val driver: CheckDriver,
    private val request: ModelRequest,
    private val model: Mutex,
) {
    suspend operator fun CoroutineScope.invoke() {
        val answer = model.withLock { driver.answerModel(request) }
        // A send that suspends on the answered channel never keeps the next model answer waiting.
        driver.answered.send(request.id to answer)
    }
}
