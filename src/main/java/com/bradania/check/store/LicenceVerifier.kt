package com.bradania.check.store

import java.util.Base64

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer

/**
 * Offline check of signed licences (Ed25519 JWS) against a set of pinned public keys.
 */
class LicenceVerifier(private val keys: Map<String, ByteArray>) {
    /** The claims we act on. [source] is the licence's provenance; "tester" marks
     *  a grant that was not bought. */
    data class Verified(val source: String?) {
        /**
         * A licence with no src counts as bought; only the tester value does not.
         */
        val bought: Boolean get() = source != TESTER_SOURCE
    }

    /** The Ed25519 signature, then issuer + sub + edition, then the entitlement,
     *  then the provenance. */
    fun verify(jws: String, userId: String): Verified? {
        val claims = authenticPayload(jws.trim()) ?: return null
        // text() gives null for an absent or non-string claim, so a missing sub or edn never
        // matches.
        if (claims.text("sub") != userId || claims.text("edn") != EDITION) return null
        // Non-string elements of "ent" are dropped, so only a string "pro" grants it.
        if ("pro" !in claims.entitlements()) return null
        return Verified(claims.text("src"))
    }

    /** Which edition's Pro a signed licence confers, or null if it does not.
     *  Requires a non-empty sub and the "pro" entitlement, but no particular user;
     *  defaults to "mendeley" when the licence names no edition. */
    fun boughtProEdition(jws: String): String? {
        val payload = authenticPayload(jws.trim()) ?: return null
        val sub = payload.text("sub")
        if (sub.isNullOrEmpty() || "pro" !in payload.entitlements()) return null
        // A tester's grant was never a purchase.
        if (payload.text("src") == "tester") return null
        return payload.text("edn")?.takeIf { it.isNotEmpty() } ?: "mendeley"
    }

    /** Authentication only: signature + header + issuer + payload presence, with
     *  NO binding to a user or product. */
    private fun authenticPayload(jws: String): JsonObject? = runCatching {
        // Any exception below, such as bad base64, malformed JSON or a rejected key, ends in null
        // through runCatching.
        val parts = jws.split(".")
        if (parts.size != 3) return@runCatching null
        val header = json.parseToJsonElement(
            base64Url(parts[0])?.toString(Charsets.UTF_8) ?: return@runCatching null,
        ) as? JsonObject ?: return@runCatching null
        if (header.text("alg") != "EdDSA" || header.text("typ") != TYPE)
            return@runCatching null
        // An absent or unpinned kid rejects the licence before any signature work.
        val key = keys[header.text("kid") ?: return@runCatching null] ?: return@runCatching null
        val sig = base64Url(parts[2]) ?: return@runCatching null
        // Ed25519 signatures are 64 bytes, so any other length is refused without verifying.
        if (sig.size != 64) return@runCatching null
        val verifier = Ed25519Signer()
        verifier.init(false, Ed25519PublicKeyParameters(key, 0))
        // The signature covers the header and payload text exactly as received, so the payload is
        // parsed only after it verifies.
        val signing = "${parts[0]}.${parts[1]}".toByteArray(Charsets.US_ASCII)
        verifier.update(signing, 0, signing.size)
        if (!verifier.verifySignature(sig)) return@runCatching null
        val claims = json.parseToJsonElement(
            base64Url(parts[1])?.toString(Charsets.UTF_8) ?: return@runCatching null,
        ) as? JsonObject ?: return@runCatching null
        // The issuer is read only from claims whose signature has already been checked.
        claims.takeIf { it.text("iss") == ISSUER }
    }.getOrNull()

    private fun JsonObject.text(name: String): String? =
        (this[name] as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull

    private fun JsonObject.entitlements(): List<String> =
        ((this["ent"] as? JsonArray) ?: emptyList()).mapNotNull {
            (it as? JsonPrimitive)?.takeIf { primitive -> primitive.isString }?.contentOrNull
        }

    companion object {
        private val json = Json { ignoreUnknownKeys = true }
        const val ISSUER = "bradania.com"
        const val TYPE = "bradania-license+jws"
        const val EDITION = "check"

        /** The provenance that marks an entitlement as not bought. */
        const val TESTER_SOURCE = "tester"

        /** Trusted licence keys, `kid:base64url(raw 32-byte Ed25519 public key)`,
         *  comma-separated. */
        val PRODUCTION = LicenceVerifier(
            parse("WrttyGHSDLkdilMm4g3M8gApDkh-TVmVUCWa-uUPjXc:SIUiPYC3BTL20eV8XfkYD0wTRY0eTGQnlIe3hPPaer0"),
        )

        fun parse(spec: String): Map<String, ByteArray> =
            spec.split(",").mapNotNull { entry ->
                val parts = entry.trim().split(":", limit = 2)
                if (parts.size != 2) return@mapNotNull null
                val key = base64Url(parts[1]) ?: return@mapNotNull null
                // Entries that are malformed or not 32 bytes are dropped silently; with a
                // duplicate kid, the last one wins.
                if (key.size != 32) null else parts[0] to key
            }.toMap()

        /**
         * Java's decoder does not require padding, so stripping '=' accepts both padded and
         * unpadded input.
         */
        internal fun base64Url(text: String): ByteArray? =
            runCatching { Base64.getUrlDecoder().decode(text.trim().trimEnd('=')) }
                .getOrNull()
    }
}
