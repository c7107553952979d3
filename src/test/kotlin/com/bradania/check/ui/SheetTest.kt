/*
 * Tests the account and licence sheet actions of CheckModel through a desktop purchase store that
 * talks to a local StubServer. Each test gets fresh fields: a temporary folder, the server, a
 * coroutine scope, the store, a desktop platform and a model over both, and end() tears them all
 * down afterwards. The server is told where the mailbox folder is, and the sign-in tests read the
 * code for an address from the file named after that address there. Some tests poll Compose state
 * with waitFor, and the others suspend on purchases.state with a five-second timeout.
 */
package com.bradania.check.ui

import androidx.compose.runtime.mutableStateOf
import com.bradania.check.StubServer
import com.bradania.check.app.CheckProduct
import com.bradania.check.app.FamilyCode
import com.bradania.check.app.PurchaseActivity
import com.bradania.check.app.PurchaseState
import com.bradania.check.app.PurchaseStore
import com.bradania.check.app.RestoreOutcome
import com.bradania.check.desktop.DesktopFolders
import com.bradania.check.desktop.DesktopLaunch
import com.bradania.check.desktop.DesktopPlatform
import com.bradania.check.desktop.store.DesktopCheckStore
import com.bradania.check.desktop.store.DesktopPurchases
import com.bradania.check.store.BradaniaServer
import com.bradania.check.store.MemoryStore
import java.io.File
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/** The account and licence sheets' work through CheckModel and the desktop store, against the account stand-in. */
class SheetTest {
    /**
     * Config, data and mailbox all sit under this one folder, so end() can remove them with one
     * call.
     */
    private val dir: File = Files.createTempDirectory("sheets").toFile()
    private val mailbox = File(dir, "mailbox")
    private val server = StubServer(mapOf("BRADANIA_STUB_MAILBOX" to mailbox.path))
    /**
     * SupervisorJob keeps one failed child from cancelling the store's other work, and
     * Dispatchers.Default runs that work off the test thread, so waitFor can sleep while it goes
     * on.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * openUrl is a lambda that only returns true.
     */
    private val purchases = DesktopPurchases(
        DesktopCheckStore(
            BradaniaServer(BradaniaServer.clientHeader("1.0.0", 1, "linux"), "test", server.url),
            MemoryStore(), scope, openUrl = { true },
        ),
        scope,
    ) { "en" }
    /**
     * The env lambda returns null for every name, so the machine's environment variables play no
     * part.
     */
    private val desktop = DesktopPlatform(
        DesktopLaunch.parse(listOf("--fakeEngine", "--skipWelcome"), null),
        false, DesktopFolders(File(dir, "config"), File(dir, "data")), scope, env = { null }, observability = false,
    )
    /**
     * Every Platform member comes from desktop except purchases, which is swapped for the test's
     * own store so that the model and the assertions see the same state.
     */
    private val model = CheckModel(object : Platform by desktop {
        override val purchases: PurchaseStore = this@SheetTest.purchases
    }, scope)

    @AfterTest
    fun end() {
        // The scope is cancelled before the server closes and the folder is deleted.
        scope.cancel()
        server.close()
        dir.deleteRecursively()
    }

    @Test
    fun `a typed family code is refused by the store`() {
        val checking = mutableStateOf(false)
        val outcome = mutableStateOf<FamilyCode.Outcome?>(null)
        // The action is built and invoked at once, and its check runs in scope, so the test waits
        // for checking to fall back to false.
        familyCodeCheckAction(scope, checking, mutableStateOf("0123-4567-89"), outcome, model)()
        waitFor("the answer") { !checking.value }
        assertEquals(FamilyCode.Outcome.Rejected(FamilyCode.Rejection.INVALID), outcome.value)
        // The refusal must map to a message key that the model's texts define.
        assertTrue(model.texts.hasOwn(FamilyCode.messageKey(outcome.value!!)))
    }

    @Test
    fun `buying signed out asks for sign-in, and the mailed code signs in and closes the sheet`() = runBlocking {
        buyOffer(model, CheckProduct.PRO)
        assertEquals(listOf<Sheet>(Sheet.EmailSignIn), model.sheets.toList())

        val email = mutableStateOf(" a@b.example ")
        val code = mutableStateOf("wrong")
        val problem = mutableStateOf<String?>(null)
        // busy starts true, so the later assertFalse shows the request cleared it.
        val busy = mutableStateOf(true)
        val atCode = mutableStateOf(false)
        requestEmailSignInCode(purchases, email, problem, busy, atCode)
        assertNull(problem.value)
        assertFalse(busy.value)
        assertTrue(atCode.value)

        // A wrong code keeps the sheet up with the problem's text.
        redeemEmailSignInCode(purchases, model, email, code, problem, busy)
        assertEquals("purchase.email.problem.code_invalid", problem.value)
        assertTrue(model.texts.hasOwn(problem.value!!))
        assertEquals(listOf<Sheet>(Sheet.EmailSignIn), model.sheets.toList())

        // The real code is the mailed file's text without its surrounding whitespace.
        code.value = File(mailbox, "a@b.example").readText().trim()
        redeemEmailSignInCode(purchases, model, email, code, problem, busy)
        assertNull(problem.value)
        assertTrue(model.sheets.isEmpty())
        // The buy waits for its sign-in, then opens the checkout and waits for the payment.
        withTimeout(5_000) { purchases.state.first { it.activity == PurchaseActivity.AwaitingPayment } }
        assertEquals("a@b.example", purchases.state.value.signedInEmail)
        assertFalse(purchases.state.value.isPro)
    }

    @Test
    fun `restore asks for sign-in, then finds nothing to restore`() = runBlocking {
        restoreAction(model)
        // The state reached must have a restore outcome and no activity running.
        assertEquals(RestoreOutcome.NEEDS_SIGN_IN, state { it.restoreOutcome != null }.restoreOutcome)

        // A null result from either call means no problem was reported.
        assertNull(purchases.requestSignInCode("c@d.example"))
        assertNull(purchases.redeemSignInCode("c@d.example", File(mailbox, "c@d.example").readText().trim()))
        restorePurchases(model)
        waitFor("nothing to restore") { purchases.state.value.restoreOutcome == RestoreOutcome.NOTHING_TO_RESTORE }
        assertFalse(purchases.state.value.isPro)
    }

    @Test
    fun `every listed component's licence text loads`() {
        // listOfNotNull drops the platform's list when it is null before flatten joins the two
        // lists.
        val listed = listOfNotNull(model.platform.licenseComponents(true), Licenses.components(true)).flatten()
        assertTrue(listed.isNotEmpty())
        // Passing the resource as the message names the component whose text is blank.
        listed.forEach { assertTrue(Licenses.text(it.resource).isNotBlank(), it.resource) }
    }

    /** The first purchase state that meets [ready]. */
    private suspend fun state(ready: (PurchaseState) -> Boolean): PurchaseState =
        withTimeout(5_000) { purchases.state.first { ready(it) && it.activity == null } }

    /**
     * Polls cond every 20 ms and fails through check() after 10 seconds, naming what it was
     * waiting for.
     */
    private fun waitFor(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(20)
        }
    }
}
