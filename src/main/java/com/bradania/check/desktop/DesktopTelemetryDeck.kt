/*
 * Collects analytics signals in a bounded in-memory queue and POSTs them in batches as a JSON
 * array to a fixed endpoint, hashing the user id before it leaves the machine. start creates the
 * per-run state, a daemon scheduler that calls flush on a fixed delay, and a shutdown hook. signal
 * appends to that state's queue. flush drains the queue and puts a failed batch back. stop
 * discards the state and anything still queued.
 */
package com.bradania.check.desktop

import com.bradania.check.app.ClientInfo
import com.bradania.check.app.TelemetrySink
import java.net.HttpURLConnection
import java.net.URI
import java.security.MessageDigest
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Locale
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Desktop TelemetryDeck sink over plain `HttpURLConnection`. Signals are queued in memory
 * (bounded) and POSTed as a JSON array batch to the v2 endpoint; the user id is hashed
 * client-side. The worker thread is a daemon, and a shutdown hook makes a last flush attempt.
 */
class DesktopTelemetryDeck(
    private val client: ClientInfo,
    private val endpoint: String = ENDPOINT,
) : TelemetrySink {

    /**
     * State for one start..stop run. The queue is guarded by its own monitor rather than the class
     * lock, so signal and flush never wait on start or stop.
     */
    private class Running(
        val appId: String,
        val testMode: Boolean,
        val user: String, // already SHA-256 hex
        val session: String = UUID.randomUUID().toString(),
        val scheduler: ScheduledExecutorService,
        val hook: Thread,
        val queue: ArrayList<JsonObject> = ArrayList(),
    )

    /**
     * Volatile so signal, flush and isRunning can read it without taking the class lock.
     */
    @Volatile private var running: Running? = null

    @Synchronized
    override fun start(appId: String, testMode: Boolean, user: String) {
        // A repeated start is ignored, so the first session id, user hash and scheduler stay in
        // use.
        if (running != null) return
        // A daemon thread does not keep the JVM alive once the app's other threads end.
        val scheduler = Executors.newSingleThreadScheduledExecutor { r ->
            Thread(r, "telemetrydeck").apply { isDaemon = true }
        }
        val hook = Thread { flush() }
        running = Running(appId, testMode, sha256(user), scheduler = scheduler, hook = hook)
        // Fixed delay: the first flush runs 10 s after start, and each later one runs 10 s after
        // the previous one finishes, so scheduled flushes never overlap.
        scheduler.scheduleWithFixedDelay({ flush() }, FLUSH_SECONDS, FLUSH_SECONDS, TimeUnit.SECONDS)
        // addShutdownHook throws if the JVM is already shutting down; in that case there is simply
        // no final flush.
        runCatching { Runtime.getRuntime().addShutdownHook(hook) }
    }

    @Synchronized
    override fun stop() {
        val r = running ?: return
        // Cleared first, so a flush already in flight sees running !== r and does not requeue its
        // batch.
        running = null
        // Signals still queued are discarded, not sent.
        synchronized(r.queue) { r.queue.clear() }
        // shutdownNow interrupts a flush that is in progress.
        r.scheduler.shutdownNow()
        runCatching { Runtime.getRuntime().removeShutdownHook(r.hook) }
    }

    override fun signal(name: String, parameters: Map<String, String>) {
        val r = running ?: return
        val payload = JsonObject(
            (defaults() + parameters).mapValues { JsonPrimitive(it.value) }
        )
        val signal = JsonObject(mapOf(
            "appID" to JsonPrimitive(r.appId),
            "clientUser" to JsonPrimitive(r.user),
            "sessionID" to JsonPrimitive(r.session),
            "type" to JsonPrimitive(name),
            "payload" to payload,
            "isTestMode" to JsonPrimitive(r.testMode.toString()),
            "receivedAt" to JsonPrimitive(Instant.now().truncatedTo(ChronoUnit.MILLIS).toString()),
        ))
        // When the queue already holds 500 signals, the new signal is dropped silently.
        synchronized(r.queue) { if (r.queue.size < MAX_QUEUE) r.queue.add(signal) }
    }

    /** Send whatever is queued; on failure put it back for next time (called every
     *  FLUSH_SECONDS after start, and once from the shutdown hook). */
    fun flush() {
        val r = running ?: return
        val batch = synchronized(r.queue) {
            if (r.queue.isEmpty()) return
            // Copy and clear under the lock, so signals arriving during the POST go into the
            // emptied queue.
            ArrayList(r.queue).also { r.queue.clear() }
        }
        // Retry only what might succeed later: transport trouble and non-2xx/4xx replies keep the
        // batch (bounded), while a 4xx is treated as done and the batch is dropped.
        val sent = runCatching {
            val c = URI(endpoint).toURL().openConnection() as HttpURLConnection
            try {
                c.requestMethod = "POST"
                c.connectTimeout = 10_000
                c.readTimeout = 15_000
                c.doOutput = true
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                c.outputStream.use { it.write(JsonArray(batch).toString().toByteArray()) }
                // For example, 204 or 404 count as sent; 302, 503 or any exception give false.
                c.responseCode in 200..299 || c.responseCode in 400..499
            } finally {
                c.disconnect()
            }
        }.getOrDefault(false)
        // A failed batch is only put back while this same run is active; after stop or a restart
        // it is lost.
        if (!sent && running === r) synchronized(r.queue) {
            // Reinserted at the front so older signals stay ahead of newer ones. If the two
            // together exceed 500, the whole batch is dropped, e.g. 450 queued plus 100 failed.
            if (r.queue.size + batch.size <= MAX_QUEUE) r.queue.addAll(0, batch)
        }
    }

    /** True between start and stop. */
    val isRunning: Boolean get() = running != null

    private fun defaults(): Map<String, String> {
        val osVersion = System.getProperty("os.version") ?: ""
        val locale = Locale.getDefault()
        return mapOf(
            "TelemetryDeck.Device.platform" to when (client.os) {
                "windows" -> "Windows"
                "macos" -> "macOS"
                else -> "Linux"
            },
            "TelemetryDeck.Device.operatingSystem" to (System.getProperty("os.name") ?: ""),
            "TelemetryDeck.Device.systemVersion" to osVersion,
            "TelemetryDeck.Device.systemMajorVersion" to osVersion.substringBefore('.'),
            "TelemetryDeck.Device.architecture" to (System.getProperty("os.arch") ?: ""),
            "TelemetryDeck.AppInfo.version" to client.version,
            "TelemetryDeck.AppInfo.buildNumber" to client.build,
            "TelemetryDeck.SDK.nameAndVersion" to "BradaniaCheckDesktop-TelemetryDeck/1",
            "TelemetryDeck.UserPreference.language" to locale.language,
            "TelemetryDeck.UserPreference.region" to locale.country,
        )
    }

    companion object {
        const val ENDPOINT = "https://nom.telemetrydeck.com/v2/"
        private const val FLUSH_SECONDS = 10L
        private const val MAX_QUEUE = 500

        /**
         * Lowercase hex of the 32-byte digest, always 64 characters.
         */
        private fun sha256(value: String): String = MessageDigest.getInstance("SHA-256")
            .digest(value.toByteArray())
            .joinToString("") { "%02x".format(it) }
    }
}
