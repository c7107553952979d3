package com.bradania.check.desktop.store

import com.bradania.check.StubServer
import com.bradania.check.app.FamilyCode
import com.bradania.check.app.PurchaseStore
import com.bradania.check.app.RestoreOutcome
import com.bradania.check.store.BradaniaServer
import com.bradania.check.store.MemoryStore
import com.bradania.check.store.StoreActivity
import com.bradania.check.store.StoreNotice
import java.io.File
import kotlin.io.path.createTempDirectory
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/** Buying Pro through DesktopPurchases and DesktopCheckStore, over BradaniaServer, against the account stand-in. */
class DesktopPurchasesTest {
    private val mailbox = createTempDirectory("mailbox").toFile()
    private val server = StubServer(mapOf("BRADANIA_STUB_MAILBOX" to mailbox.path))
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val store = DesktopCheckStore(
        BradaniaServer(BradaniaServer.clientHeader("1.0.0", 1, "linux"), "test", server.url),
        MemoryStore(), scope, openUrl = { true },
    )
    private val purchases = DesktopPurchases(store, scope) { "en" }

    @AfterTest
    fun close() {
        scope.cancel()
        server.close()
        mailbox.deleteRecursively()
    }

    private suspend fun signIn(email: String) {
        assertNull(purchases.requestSignInCode(email))
        assertNull(purchases.redeemSignInCode(email, File(mailbox, email).readText().trim()))
    }

    @Test
    fun `signed in, buying opens the checkout and waits for a payment that never lands`() = runBlocking {
        assertEquals("purchase.email.problem.code_invalid", purchases.redeemSignInCode("a@b.example", "123456"))
        signIn("a@b.example")
        assertEquals("a@b.example", store.state.value.account?.email)
        assertFalse(store.state.value.isPro)

        assertEquals(PurchaseStore.BuyStep.DONE, purchases.buy("com.bradania.check.pro"))
        assertEquals(StoreActivity.AWAITING_PAYMENT, store.state.value.activity)

        store.checkPaymentNow()
        assertEquals(StoreActivity.AWAITING_PAYMENT, store.state.value.activity)
        assertFalse(store.state.value.isPro)
        store.stopWaiting()
        withTimeout(5_000) { store.state.first { it.activity == null } }
        purchases.restore()
        assertEquals(RestoreOutcome.NOTHING_TO_RESTORE, restored())
        assertFalse(purchases.state.value.isPro)
    }

    /** The restore verdict, once the purchase state has caught up with it. */
    private suspend fun restored(): RestoreOutcome? =
        withTimeout(5_000) { purchases.state.first { it.restoreOutcome != null } }.restoreOutcome

    @Test
    fun `family codes are refused, and signing out forgets the account`() = runBlocking {
        assertEquals(FamilyCode.Outcome.Rejected(FamilyCode.Rejection.INVALID), purchases.checkFamilyCode("0123-4567-89"))
        signIn("c@d.example")
        assertNull(purchases.issueFamilyCode())
        assertEquals(StoreNotice.CODE_ISSUE_UNAVAILABLE, store.state.value.notice)
        purchases.signOut()
        assertNull(store.state.value.account)
        assertEquals(PurchaseStore.BuyStep.SIGN_IN, purchases.buy("com.bradania.check.pro"))
        purchases.restore()
        assertEquals(RestoreOutcome.NEEDS_SIGN_IN, restored())
    }
}
