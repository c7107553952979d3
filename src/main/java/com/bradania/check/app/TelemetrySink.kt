package com.bradania.check.app

/** Where usage signals go; the platform supplies one (TelemetryDeck on the desktop). */
interface TelemetrySink {
    /** Starts sending for [appId]; [testMode] marks signals from non-release builds; [user] is the install's id. */
    fun start(appId: String, testMode: Boolean, user: String)

    /** Stops sending. */
    fun stop()

    fun signal(name: String, parameters: Map<String, String>)
}
