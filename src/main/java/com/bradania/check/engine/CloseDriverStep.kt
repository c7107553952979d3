package com.bradania.check.engine

import kotlinx.coroutines.CoroutineScope

internal class CloseDriverStep(
    private val driver: CheckDriver,
) {
    /**
     * The CoroutineScope receiver is unused; it only matches the answer steps' shape.
     */
    suspend operator fun CoroutineScope.invoke() = driver.close()
}
