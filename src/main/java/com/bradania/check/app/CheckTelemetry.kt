/*
 * Sends analytics signals only when the app id is valid, the id guard allows it for this build
 * type, and consent is passed to apply. apply starts or stops the sink and keeps running in step
 * with it. Each public event method goes through signal, which drops events while running is false
 * and adds the "Check." prefix to names. runCatching swallows any failure from the sink.
 */
package com.bradania.check.app

class CheckTelemetry internal constructor(
    private val sink: TelemetrySink?,
    appId: String?,
    private val isRelease: Boolean,
    private val sendingEnabled: Boolean,
    private val user: () -> String,
) {
    /**
     * appId becomes null when validation fails or the guard refuses the id for this build type,
     * and then apply never starts the sink.
     */
    val appId: String? =
        ObservabilityConfig.validAppId(appId)
            ?.takeIf {
                TelemetryDeckAppIdGuard.mayStart(
                    TelemetryDeckAppIdGuard.verdict(it),
                    release = isRelease,
                )
            }
    @Volatile var running: Boolean = false
        private set

    @Synchronized
    fun apply(allowed: Boolean) {
        val id = appId
        val sender = sink
        // If any condition fails, the else branch runs, so withdrawing consent stops a sink that
        // is running.
        if (allowed && sendingEnabled && id != null && sender != null) {
            if (!running) {
                // The second argument is true for non-release builds. running becomes true only if
                // start returns without throwing, so a failed start is tried again on the next
                // apply.
                runCatching { sender.start(id, !isRelease, user()) }
                    .onSuccess { running = true }
            }
        } else if (running) {
            runCatching { sink?.stop() }
            // running is cleared even when stop throws.
            running = false
        }
    }

    fun launched() = signal("App.launched")

    fun manuscriptOpened(
        format: String,
        sample: Boolean,
    ) = signal("Manuscript.opened", mapOf("format" to format, "sample" to sample.yes()))

    fun checkFinished(
        mode: String,
        complete: Boolean,
        format: String,
        ownKey: String?,
    ) = signal(
        "Run.finished",
        buildMap {
            put("mode", mode)
            put("complete", complete.yes())
            put("format", format)
            ownKey?.let { put("ownKey", it) }
        },
    )

    fun paywallShown(context: String) = signal("Paywall.shown", mapOf("context" to context))

    fun store(
        name: String,
        parameters: Map<String, String>,
    ) {
        // Only store events with these prefixes are forwarded; all others are dropped.
        if (name.startsWith("Purchase.") || name.startsWith("Family.")) {
            signal(name, parameters)
        }
    }

    private fun Boolean.yes() = if (this) "yes" else "no"

    private fun signal(
        name: String,
        parameters: Map<String, String> = emptyMap(),
    ) {
        if (!running) return
        runCatching { sink?.signal(PREFIX + name, parameters) }
    }

    companion object {
        const val PREFIX = "Check."

        /**
         * All three must be true; for example, the switch on with the welcome unseen gives false.
         */
        fun sharingAllowed(
            sendingEnabled: Boolean,
            switchOn: Boolean,
            welcomeSeen: Boolean,
        ): Boolean = sendingEnabled && switchOn && welcomeSeen
    }
}
