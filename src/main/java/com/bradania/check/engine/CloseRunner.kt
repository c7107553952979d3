package com.bradania.check.engine

internal class CloseRunner(
    private val driver: CheckDriver,
) {
    fun run() {
        // Hands closing entirely to the driver.
        driver.close()
    }
}
