package com.bradania.check.engine

import kotlinx.coroutines.CoroutineScope

internal class HttpAnswerStep(
    private val driver: CheckDriver,
    private val request: HttpRequest,
) {
    /**
     * No mutex guards this, so HTTP answers may run concurrently with each other.
     */
    suspend operator fun CoroutineScope.invoke() {
        val answer = driver.answerHttp(request)
        driver.answered.send(request.id to answer)
    }
}
