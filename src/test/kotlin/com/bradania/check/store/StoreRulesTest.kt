package com.bradania.check.store

import java.security.SecureRandom
import java.util.Base64
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import org.bouncycastle.crypto.generators.Ed25519KeyPairGenerator
import org.bouncycastle.crypto.params.Ed25519KeyGenerationParameters
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer

class StoreRulesTest {
    private val b64 = Base64.getUrlEncoder().withoutPadding()
    private val pair = Ed25519KeyPairGenerator().apply { init(Ed25519KeyGenerationParameters(SecureRandom())) }.generateKeyPair()
    private val ours = LicenceVerifier(mapOf("test" to (pair.public as Ed25519PublicKeyParameters).encoded))

    private fun jws(payload: String, kid: String = "test", alg: String = "EdDSA", typ: String = LicenceVerifier.TYPE): String {
        val head = b64.encodeToString("""{"alg":"$alg","typ":"$typ","kid":"$kid"}""".toByteArray())
        val body = b64.encodeToString(payload.toByteArray())
        val signer = Ed25519Signer().apply { init(true, pair.private as Ed25519PrivateKeyParameters) }
        val signing = "$head.$body".toByteArray()
        signer.update(signing, 0, signing.size)
        return "$head.$body.${b64.encodeToString(signer.generateSignature())}"
    }

    private fun claims(sub: String = "u1", edn: String = "check", ent: String = "[\"pro\"]", iss: String = "bradania.com", src: String? = null) =
        """{"iss":"$iss","sub":"$sub","edn":"$edn","ent":$ent${src?.let { ",\"src\":\"$it\"" } ?: ""}}"""

    @Test
    fun `a licence verifies only with a pinned key, for this user, edition and entitlement`() {
        assertNotNull(ours.verify(jws(claims()), "u1"))
        // The production verifier pins the maker's key, so nothing signed here passes it.
        assertNull(LicenceVerifier.PRODUCTION.verify(jws(claims(), kid = "WrttyGHSDLkdilMm4g3M8gApDkh-TVmVUCWa-uUPjXc"), "u1"))
        val refused = listOf(
            jws(claims(sub = "u2")), jws(claims(edn = "zotero")), jws(claims(ent = "[\"trial\"]")),
            jws(claims(iss = "elsewhere")), jws(claims(), kid = "other"), jws(claims(), alg = "none"),
            jws(claims(), typ = "JWT"), jws(claims()).let { it.substringBeforeLast('.') + ".AAAA" },
            jws(claims()).split('.').let { (h, _, s) -> "$h.${b64.encodeToString(claims(ent = "[\"pro\",\"x\"]").toByteArray())}.$s" },
        )
        refused.forEach { assertNull(ours.verify(it, "u1"), it) }
    }

    @Test
    fun `a tester licence grants Pro but was not bought, and names no bought edition`() {
        val tester = jws(claims(src = LicenceVerifier.TESTER_SOURCE))
        assertFalse(ours.verify(tester, "u1")!!.bought)
        assertNull(ours.boughtProEdition(tester))
        assertEquals("zotero", ours.boughtProEdition(jws(claims(sub = "someone", edn = "zotero"))))
    }

    @Test
    fun `claim rules pick purchases and read failures`() {
        fun purchase(vararg ids: String, state: PlayPurchaseState = PlayPurchaseState.PURCHASED, ack: Boolean = false, account: String? = null) =
            PlayPurchase(ids.toList(), "t", state, ack, 0, obfuscatedAccountId = account)
        val pending = purchase(CheckProducts.PLAY_PRO, state = PlayPurchaseState.PENDING, account = "a")
        val upgrade = purchase(CheckProducts.PLAY_UPGRADE)
        val mine = purchase(CheckProducts.PLAY_PRO, account = "a")
        val theirs = purchase(CheckProducts.PLAY_PRO, account = "b")
        val accepted = purchase(CheckProducts.PLAY_PRO, ack = true, account = "a")
        assertEquals(listOf(upgrade, mine), ClaimRules.toClaim(listOf(pending, upgrade, mine, theirs, accepted), "a", all = false) { true })
        assertEquals(listOf(mine, theirs, accepted), ClaimRules.toClaim(listOf(pending, mine, theirs, accepted), null, all = false, link = true))

        assertEquals(ClaimFailure.TRANSIENT, ClaimRules.failureOf(java.io.IOException()))
        assertEquals(ClaimFailure.FAMILY_REFUSED, ClaimRules.failureOf(ServerError(401, "upgrade_not_eligible")))
        assertEquals(ClaimFailure.NO_SESSION, ClaimRules.failureOf(ServerError(401, "session_expired")))
        assertEquals(ClaimFailure.REFUSED, ClaimRules.failureOf(ServerError(401, "code_invalid")))
        assertEquals(ClaimFailure.TRANSIENT, ClaimRules.failureOf(ServerError(403, "receipt_not_owned")))
        assertEquals(ClaimFailure.TRANSIENT, ClaimRules.failureOf(ServerError(429, "rate_limited")))
    }

    @Test
    fun `family codes fold what people type and map refusals`() {
        assertEquals("0123456789", FamilyCode.canonical("ol23 4567-89"))
        assertEquals("ABCD1EFGH0", FamilyCode.canonical("\uFF41bcd\u2014iefgh\u3000o"))
        listOf("", "----", "0123456U89", "012345678", "01234567890").forEach { assertNull(FamilyCode.canonical(it), it) }
        assertEquals("0123-4567-89", FamilyCode.display("0123456789"))
        assertEquals("not a code", FamilyCode.display("not a code"))
        assertEquals(FamilyCode.Rejection.USED, FamilyCode.rejection("student_purchase_used"))
        assertEquals(FamilyCode.Rejection.INVALID, FamilyCode.rejection(null))
        assertEquals("other", FamilyCode.reportedReason("something_new"))
        assertEquals("code_expired", FamilyCode.reportedReason("code_expired"))
    }
}
