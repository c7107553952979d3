package com.bradania.check.app

import androidx.compose.runtime.mutableStateOf
import com.bradania.check.StubServer
import com.bradania.check.TestPlatform
import com.bradania.check.desktop.DesktopDocuments
import com.bradania.check.desktop.OwnKeyTester
import com.bradania.check.ui.CheckModel
import com.bradania.check.ui.CheckRun
import com.bradania.check.ui.LaunchOptions
import com.bradania.check.ui.runOwnKeyTest
import java.io.File
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking

/** The own-key jobs through CheckModel: save and test a key against the provider stand-in; quote, consent and send. */
class OwnKeyJobsTest {
    private val dir: File = Files.createTempDirectory("ownkey-test").toFile()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val model = CheckModel(TestPlatform(dir, LaunchOptions(), DesktopDocuments({ null }, { Texts.EN }), scope), scope)
    private val settings = model.ownKeySettings
    private val provider = settings.provider

    @AfterTest
    fun end() {
        scope.cancel()
        dir.deleteRecursively()
    }

    @Test
    fun `a saved key tests as working, a wrong one as invalid and is then set aside`() = runBlocking {
        StubServer().use { server ->
            System.setProperty("check.providerUrl", server.url)
            try {
                val tested = mutableStateOf<OwnKeyKeyTester.Outcome?>(null)
                val testing = mutableStateOf(true)
                suspend fun test(key: String) {
                    settings.saveKey(key, provider)
                    runOwnKeyTest(OwnKeyTester(), provider, settings.model(provider), settings.key(provider)!!, settings, model, tested, testing)
                }
                test(GOOD)
                assertEquals(OwnKeyKeyTester.Outcome.Works, tested.value)
                assertEquals(OwnKeySettings.KeyStatus.WORKS, settings.status(provider))
                test("sk-ant-wrong-0000000000")
                assertEquals(OwnKeyKeyTester.Outcome.Failed(OwnKeyFailure.INVALID_KEY), tested.value)
                assertFalse(testing.value)
                assertEquals(
                    OwnKeyAccess.Resolution.Unusable(JudgingPlan.KeyNotUsed.INVALID_KEY),
                    OwnKeyAccess.resolve(settings, false, null, true),
                )
            } finally {
                System.clearProperty("check.providerUrl")
            }
        }
    }

    @Test
    fun `a run with the key waits on its quote until consent, then sends and reports the spend`() {
        settings.saveKey(GOOD, provider)
        model.openSample()
        waitFor("the quote card") { model.session?.run?.phase == CheckRun.Phase.Confirming }
        val run = model.session!!.run!!
        assertTrue(run.quote!!.sentences > 0)
        assertTrue(run.needsConsent)
        assertFalse(run.confirmSend())

        model.allowOwnKey(run)
        waitFor("the finished run") { run.phase is CheckRun.Phase.Finished }
        assertTrue(settings.hasConsent(provider))
        val report = run.ownKeyReport!!
        assertTrue(report.answered > 0 && report.spentUSD > 0.0)
    }

    private fun waitFor(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(20)
        }
    }

    private companion object {
        const val GOOD = "sk-ant-stand-in-0000000000"
    }
}
