package com.bradania.check.engine

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** Answers a PDF request while holding [pdf], so PDF answers run one at a time;
 *  the answer is sent on after the lock is released. */
internal class PdfAnswerStep(
    private val driver: CheckDriver,
    private val request: PdfRequest,
    private val pdf: Mutex,
) {
    suspend operator fun CoroutineScope.invoke() {
        val answer = pdf.withLock { driver.answerPdf(request) }
        // A send that suspends on the answered channel therefore never delays the next PDF answer.
        driver.answered.send(request.id to answer)
    }
}
