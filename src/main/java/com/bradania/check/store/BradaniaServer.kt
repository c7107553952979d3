package com.bradania.check.store

import java.io.IOException
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The Bradania account server: e-mail sign-in, the account's entitlement, family checks, hosted
 * checkouts and family codes. A refusal throws [ServerError] with the status, the JSON error
 * body's code and reason, and Retry-After; network trouble or an answer that is not what was
 * asked throws an [IOException].
 */
class BradaniaServer(
    /** Sent as X-Bradania-Client; see [clientHeader]. */
    private val clientHeader: String,
    private val userAgent: String,
    private val baseUrl: String = baseUrl(),
    private val http: OkHttpClient = OkHttpClient(),
) {
    /** Mail a sign-in code to [email], in the language of [locale]. */
    suspend fun requestSignInCode(email: String, locale: String) {
        call("POST", "/api/account/sign-in/code", null, buildJsonObject {
            put("email", email)
            put("locale", locale)
        })
    }

    /** Exchange the mailed [code] for a session. */
    suspend fun signIn(email: String, code: String): BradaniaSession {
        val body = call("POST", "/api/account/sign-in", null, buildJsonObject {
            put("email", email)
            put("code", code)
        })
        return BradaniaSession(body.required("token"), body.required("userId"), body.string("email") ?: email)
    }

    suspend fun entitlement(session: BradaniaSession): Entitlement {
        val body = call("GET", "/api/account/entitlement", session)
        return Entitlement(
            userId = body.required("userId"),
            serverTime = body.string("serverTime")?.let(::instantOf),
            proOwned = (body["proOwned"] as? JsonPrimitive)?.booleanOrNull ?: false,
            proSource = body.string("proSource"),
            licence = body.string("licence"),
        )
    }

    /** Whether Pro may be had at the family price, by the account, a family [code] or a [deviceProof]. */
    suspend fun familyCheck(session: BradaniaSession?, code: String?, deviceProof: String?): FamilyAnswer {
        val body = call("POST", "/api/family/check", session, buildJsonObject {
            code?.let { put("code", it) }
            deviceProof?.let { put("deviceProof", it) }
        })
        return FamilyAnswer(
            eligible = (body["eligible"] as? JsonPrimitive)?.booleanOrNull ?: false,
            proof = body.string("proof"),
            sourceEdition = body.string("sourceEdition"),
            reason = body.string("reason"),
        )
    }

    /** A hosted checkout for Pro at the list price. */
    suspend fun checkout(session: BradaniaSession): Checkout =
        checkoutOf(call("POST", "/api/checkout", session, JsonObject(emptyMap())))

    /** A hosted checkout for Pro at the family price, by a family [code] or a [deviceProof]. */
    suspend fun upgradeCheckout(session: BradaniaSession, code: String?, deviceProof: String?): Checkout =
        checkoutOf(call("POST", "/api/checkout/upgrade", session, buildJsonObject {
            code?.let { put("code", it) }
            deviceProof?.let { put("deviceProof", it) }
        }))

    suspend fun signOut(session: BradaniaSession) {
        call("POST", "/api/account/sign-out", session, JsonObject(emptyMap()))
    }

    suspend fun deleteAccount(session: BradaniaSession) {
        call("DELETE", "/api/account", session)
    }

    /** A family code this account hands to another edition. */
    suspend fun familyCode(session: BradaniaSession): IssuedCode {
        val body = call("POST", "/api/family/code", session, JsonObject(emptyMap()))
        return IssuedCode(body.required("code"), body.string("expiresAt")?.let(::instantOf), body.string("edition"))
    }

    private fun checkoutOf(body: JsonObject): Checkout = Checkout(body.required("url"), body.string("transactionId"))

    /** One exchange; a 2xx answer gives its JSON object (empty when there is no body). */
    private suspend fun call(method: String, path: String, session: BradaniaSession?, body: JsonObject? = null): JsonObject =
        withContext(Dispatchers.IO) {
            val request = Request.Builder()
                .url(baseUrl.trimEnd('/') + path)
                .method(method, body?.toString()?.toRequestBody(JSON))
                .header("Accept", "application/json")
                .header("X-Bradania-Client", clientHeader)
                .header("User-Agent", userAgent)
                .apply { if (session != null) header("Authorization", "Bearer ${session.token}") }
                .build()
            http.newCall(request).execute().use { response ->
                val text = response.body?.string().orEmpty()
                val obj = if (text.isBlank()) JsonObject(emptyMap())
                else runCatching { json.parseToJsonElement(text) as? JsonObject }.getOrNull()
                if (!response.isSuccessful) {
                    throw ServerError(
                        response.code,
                        obj?.string("error") ?: "http_${response.code}",
                        obj?.string("reason"),
                        response.header("Retry-After")?.trim()?.toIntOrNull(),
                    )
                }
                obj ?: throw IOException("the server's answer is not a JSON object")
            }
        }

    private fun JsonObject.required(key: String): String =
        string(key) ?: throw IOException("the server's answer has no $key")

    companion object {
        /** The publisher's server. */
        const val PRODUCTION = "https://vendor.example"

        private val JSON = "application/json".toMediaType()
        private val json = Json { ignoreUnknownKeys = true }

        /** The client identity the server is told, in the form of ClientInfo.header: "check-linux/1.2 (45)". */
        fun clientHeader(version: String, build: Long, os: String): String = "check-$os/$version ($build)"

        /**
         * The server this build talks to: [PRODUCTION], unless the `check.serverUrl` system property or
         * the BRADANIA_CHECK_SERVER_URL environment variable names another. Like the launch flags, that
         * setting is ignored in a release (packaged) build.
         */
        fun baseUrl(
            release: Boolean = System.getProperty("jpackage.app-path") != null,
            property: (String) -> String? = System::getProperty,
            env: (String) -> String? = System::getenv,
        ): String =
            if (release) PRODUCTION
            else (property("check.serverUrl") ?: env("BRADANIA_CHECK_SERVER_URL"))?.takeIf { it.isNotBlank() } ?: PRODUCTION
    }
}

/** The string value under [key], or null when it is missing or not a string. */
internal fun kotlinx.serialization.json.JsonObject.string(key: String): String? =
    (get(key) as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull

/** Parses an ISO instant; null instead of a throw when the text is not one. */
internal fun instantOf(text: String): Instant? =
    runCatching { Instant.parse(text) }.getOrNull()
