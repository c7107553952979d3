package com.bradania.check.llama

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assumptions.assumeTrue

/** JudgeModelDownload against a server on 127.0.0.1; the real model is never fetched. */
class JudgeModelDownloadTest {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val dir: File = Files.createTempDirectory("models").toFile()
    private val hold = CountDownLatch(1)
    private var sums = "${JudgeModelFile.SHA256}  ${JudgeModelFile.FILE_NAME}\n"
    private var slow = false
    private val ranges = LinkedBlockingQueue<String>()

    @BeforeTest
    fun serve() {
        server.createContext("/models/SHA256SUMS.txt") { x ->
            val body = sums.toByteArray()
            x.sendResponseHeaders(if (sums.isEmpty()) 404 else 200, if (sums.isEmpty()) -1 else body.size.toLong())
            x.responseBody.use { it.write(body) }
        }
        // A short file, or when slow a file of the pinned length whose bytes stop coming.
        server.createContext("/models/${JudgeModelFile.FILE_NAME}") { x ->
            x.responseBody.use { out ->
                if (slow) {
                    ranges.add(x.requestHeaders.getFirst("Range") ?: "none")
                    x.sendResponseHeaders(200, JudgeModelFile.BYTES)
                    out.write(ByteArray(1 shl 16))
                    out.flush()
                    hold.await(20, TimeUnit.SECONDS)
                } else {
                    x.sendResponseHeaders(200, 1000)
                    out.write(ByteArray(1000))
                }
            }
        }
        server.executor = Executors.newCachedThreadPool()
        server.start()
        System.setProperty("check.modelUrl", "http://127.0.0.1:${server.address.port}/models/")
    }

    @AfterTest
    fun stop() {
        hold.countDown()
        server.stop(0)
        System.clearProperty("check.modelUrl")
        dir.deleteRecursively()
    }

    private fun JudgeModelDownload.await(done: (JudgeModelDownload.State) -> Boolean) =
        runBlocking { withTimeout(15_000) { state.first(done) } }

    private fun installedNothing() {
        assertFalse(JudgeModelFile.file(dir).exists())
        assertFalse(File(dir, JudgeModelFile.FILE_NAME + ".part").exists())
    }

    /** Starts a download and waits for it to fail. */
    private fun failure(): JudgeModelDownload.State.Failed {
        val download = JudgeModelDownload(dir)
        download.start()
        return download.await { it is JudgeModelDownload.State.Failed } as JudgeModelDownload.State.Failed
    }

    @Test
    fun aPublishedDigestOtherThanThePinnedOneFailsBeforeDownloading() {
        sums = "${"0".repeat(64)}  ${JudgeModelFile.FILE_NAME}\n"
        val failed = failure()
        assertEquals(JudgeModelDownload.Reason.VERIFY, failed.reason)
        installedNothing()
    }

    @Test
    fun anErrorStatusFailsAsNetworkWithTheStatus() {
        sums = ""
        val failed = failure()
        assertEquals(JudgeModelDownload.Reason.NETWORK, failed.reason)
        assertEquals(404, failed.httpStatus)
    }

    @Test
    fun aFileOfAnotherSizeFailsAndIsNotKept() {
        assumeTrue(dir.usableSpace > JudgeModelFile.BYTES)
        val failed = failure()
        assertEquals(JudgeModelDownload.Reason.VERIFY, failed.reason)
        installedNothing()
    }

    @Test
    fun cancelKeepsThePartToResumeFromAndRemoveDeletesIt() {
        assumeTrue(dir.usableSpace > JudgeModelFile.BYTES)
        slow = true
        val download = JudgeModelDownload(dir)
        download.start()
        download.await { it is JudgeModelDownload.State.Downloading && it.fraction > 0 }
        download.cancel()
        download.await { it == JudgeModelDownload.State.Paused }
        val kept = File(dir, JudgeModelFile.FILE_NAME + ".part").length()
        assertTrue(kept > 0)
        assertEquals(JudgeModelDownload.State.Paused, JudgeModelDownload(dir).state.value)
        download.start()
        assertEquals(listOf("none", "bytes=$kept-"), listOf(ranges.take(), ranges.take()))

        runBlocking { download.remove() }
        assertEquals(JudgeModelDownload.State.Absent, download.state.value)
        installedNothing()
    }
}
