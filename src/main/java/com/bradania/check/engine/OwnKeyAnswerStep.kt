package com.bradania.check.engine

import kotlinx.coroutines.CoroutineScope

internal class OwnKeyAnswerStep(
    private val driver: CheckDriver,
    private val request: OwnKeyRequest,
) {
    suspend operator fun CoroutineScope.invoke() {
        val answer = driver.answerOwnKey(request)
        // No lock here, unlike model and PDF; the result is wrapped in OwnKeyAnswer.
        driver.answered.send(request.id to OwnKeyAnswer(answer))
    }
}
