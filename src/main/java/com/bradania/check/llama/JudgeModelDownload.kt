package com.bradania.check.llama

import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Downloads and installs [JudgeModelFile] into [directory].
 *
 * The bytes go to a `.part` file beside the model, so a cancelled or broken download resumes
 * where it stopped. Only a file of the pinned size, whose SHA-256 is the pinned one and is listed
 * in the published SHA256SUMS, is moved into place; anything else ends [State.Failed].
 * The URLs' folder can be pointed elsewhere with `check.modelUrl` / `BRADANIA_CHECK_MODEL_URL`.
 */
class JudgeModelDownload(private val directory: File) {

    /** Why a download failed. */
    enum class Reason {
        /** The server could not be reached or answered with an error status. */
        NETWORK,

        /** Too little free space for the rest of the file. */
        SPACE,

        /** The published checksum or the downloaded file is not the pinned one. */
        VERIFY,
    }

    sealed interface State {
        data object Absent : State

        /** Part of the file is on disk and the download is stopped. */
        data object Paused : State

        data class Downloading(val fraction: Double) : State

        /** The whole file is on disk and its SHA-256 is being computed. */
        data object Verifying : State

        data object Installed : State

        /**
         * [needed] is the byte count still to be written, for [Reason.SPACE]; [httpStatus] the
         * server's answer, for [Reason.NETWORK], null when none came.
         */
        data class Failed(
            val messageKey: String,
            val reason: Reason,
            val needed: Long = 0,
            val httpStatus: Int? = null,
        ) : State
    }

    private class Refused(val failed: State.Failed) : Exception(failed.messageKey)

    private val _state = MutableStateFlow(onDisk())
    val state: StateFlow<State> = _state.asStateFlow()

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var job: Job? = null

    private val http = OkHttpClient.Builder()
        .connectTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
        .readTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
        .build()

    /** The request in flight, cancelled on [cancel] so a blocked read ends at once. */
    @Volatile private var call: Call? = null

    private val part: File
        get() = File(directory, JudgeModelFile.FILE_NAME + ".part")

    /** Starts or resumes the download; does nothing while one runs or once the model is installed. */
    @Synchronized
    fun start() {
        if (job?.isActive == true) return
        if (JudgeModelFile.isInstalled(directory)) {
            _state.value = State.Installed
            return
        }
        job = scope.launch { run() }
    }

    /** Stops the download and keeps what has arrived, so [start] resumes it. */
    @Synchronized
    fun cancel() {
        job?.cancel()
        call?.cancel()
    }

    /** Stops any download and deletes the model and any partial file. */
    suspend fun remove() {
        val running = synchronized(this) { job }
        call?.cancel()
        running?.cancelAndJoin()
        part.delete()
        JudgeModelFile.file(directory).delete()
        _state.value = State.Absent
    }

    /** Reads the state again from the disk, unless a download runs. */
    @Synchronized
    fun refresh() {
        if (job?.isActive != true) _state.value = onDisk()
    }

    private fun onDisk(): State = when {
        JudgeModelFile.isInstalled(directory) -> State.Installed
        part.isFile -> State.Paused
        else -> State.Absent
    }

    private suspend fun run() {
        try {
            download()
        } catch (e: CancellationException) {
            _state.value = stopped()
            throw e
        } catch (e: Refused) {
            _state.value = e.failed
        } catch (e: IOException) {
            // The cancelled call surfaces here as well; it still ends as a cancel.
            _state.value = if (currentCoroutineContext().isActive) State.Failed(MESSAGE_NETWORK, Reason.NETWORK) else stopped()
        } finally {
            call = null
        }
    }

    private fun stopped(): State = if (part.isFile) State.Paused else State.Absent

    private suspend fun download() {
        _state.value = State.Downloading(part.length().toDouble() / JudgeModelFile.BYTES)
        val sums = open(url(JudgeModelFile.SHA256_SUMS_URL), from = 0).use { it.body!!.string() }
        // A published checksum other than the pinned one means the file there is not ours.
        if (JudgeModelFile.digestIn(sums) != JudgeModelFile.SHA256) throw Refused(State.Failed(MESSAGE_VERIFY, Reason.VERIFY))

        directory.mkdirs()
        var have = part.length()
        if (have > JudgeModelFile.BYTES) {
            part.delete()
            have = 0
        }
        val needed = JudgeModelFile.BYTES - have
        if (directory.usableSpace < needed) throw Refused(State.Failed(MESSAGE_SPACE, Reason.SPACE, needed = needed))

        if (have < JudgeModelFile.BYTES) {
            open(url(JudgeModelFile.DOWNLOAD_URL), from = have).use { response ->
                // A server that ignores the range sends the whole file again.
                if (response.code == HTTP_OK) have = 0
                RandomAccessFile(part, "rw").use { out ->
                    out.setLength(have)
                    out.seek(have)
                    response.body!!.byteStream().use { input ->
                        val slice = ByteArray(1 shl 16)
                        var shown = -1L
                        while (true) {
                            currentCoroutineContext().ensureActive()
                            val count = input.read(slice)
                            if (count < 0) break
                            if (have + count > JudgeModelFile.BYTES) break
                            out.write(slice, 0, count)
                            have += count
                            // The state changes once per thousandth, not on every read.
                            val permille = have * 1000 / JudgeModelFile.BYTES
                            if (permille != shown) {
                                shown = permille
                                _state.value = State.Downloading(have.toDouble() / JudgeModelFile.BYTES)
                            }
                        }
                    }
                }
            }
        }
        // The server's file is of another size: nothing of it is kept.
        if (part.length() != JudgeModelFile.BYTES) {
            part.delete()
            throw Refused(State.Failed(MESSAGE_VERIFY, Reason.VERIFY))
        }

        _state.value = State.Verifying
        // A cancel stops the check after the slice being read, as it stops the byte loop.
        val context = currentCoroutineContext()
        if (JudgeModelFile.sha256(part) { context.ensureActive() } != JudgeModelFile.SHA256) {
            part.delete()
            throw Refused(State.Failed(MESSAGE_VERIFY, Reason.VERIFY))
        }
        Files.move(part.toPath(), JudgeModelFile.file(directory).toPath(), StandardCopyOption.REPLACE_EXISTING)
        _state.value = State.Installed
    }

    /** The answer to a GET of [url] from byte [from]; an error status is refused. */
    private fun open(url: String, from: Long): Response {
        val request = Request.Builder().url(url)
        if (from > 0) request.header("Range", "bytes=$from-")
        val response = http.newCall(request.build()).also { call = it }.execute()
        if (response.code != HTTP_OK && response.code != HTTP_PARTIAL) {
            response.close()
            throw Refused(State.Failed(MESSAGE_NETWORK, Reason.NETWORK, httpStatus = response.code))
        }
        return response
    }

    companion object {
        const val MESSAGE_NETWORK = "model.failed.network"
        const val MESSAGE_SPACE = "model.failed.space"
        const val MESSAGE_VERIFY = "model.failed.verify"

        private const val TIMEOUT_SECONDS = 30L
        private const val HTTP_OK = 200
        private const val HTTP_PARTIAL = 206

        /** The folder both URLs are published in, replaced by the `check.modelUrl` setting. */
        private const val PUBLISHED = "https://dl.model-host.example/models/translation/"

        /** [published] under the `check.modelUrl` / `BRADANIA_CHECK_MODEL_URL` base when one is set. */
        internal fun url(published: String): String {
            val base = System.getProperty("check.modelUrl") ?: System.getenv("BRADANIA_CHECK_MODEL_URL")
                ?: return published
            return base.trimEnd('/') + "/" + published.removePrefix(PUBLISHED)
        }
    }
}
