package com.bradania.check.engine

internal class StartRunner(
    private val driver: CheckDriver,
    private val request: StartRequest,
) {
    /**
     * Always starts under the driver's own session id, not one passed in.
     */
    fun run(): CheckEngine.StepBytes = driver.engine.start(driver.options.session, request)
}
