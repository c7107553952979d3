package com.bradania.check.ownkey

import java.util.HashSet

import kotlinx.coroutines.delay
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * Scripted stand-in for the provider transport.
 * It quotes the [n] marker carrying the most overlap with the claim,
 * and says not_found when the overlap is too weak. Scenarios drive the
 * error paths.
 */
class FakeOwnKeyTransport(
  private val scenario: Scenario,
  /** Simulated latency before each answer. */
  private val delayMillis: Long = 150,
) : OwnKeyTransport {

  enum class Scenario(val wire: String) {
    /** 200 with a scripted verdict; keyTest works. */
    SUPPORTS("supports"),
    /** 401 from send; keyTest fails with INVALID_KEY. */
    INVALID("invalid"),
    /** 529 from send; keyTest still works. */
    BUSY("busy"),
  }

  /** Paper sets already sent once are reported as cache reads
   *  instead of cache writes. */
  private val warm = HashSet<String>()

  fun keyTest(): OwnKeyKeyTester.Outcome = when (scenario) {
    Scenario.INVALID -> OwnKeyKeyTester.Outcome.Failed(OwnKeyFailure.INVALID_KEY)
    Scenario.BUSY -> OwnKeyKeyTester.Outcome.Works
    Scenario.SUPPORTS -> OwnKeyKeyTester.Outcome.Works
  }

  override suspend fun send(body: ByteArray): OwnKeyResult {
    delay(delayMillis)
    return when (scenario) {
      Scenario.INVALID -> error(401, "authentication_error", "invalid x-api-key")
      Scenario.BUSY -> error(529, "overloaded_error", "Overloaded")
      Scenario.SUPPORTS -> OwnKeyResult.Answered(
        status = 200,
        headers = mapOf("content-type" to "application/json"),
        body = answer(body),
      )
    }
  }

  private fun error(status: Int, type: String, message: String) =
    OwnKeyResult.Answered(
      status = status,
      headers = mapOf("content-type" to "application/json"),
      body =
        ("{\"type\":\"error\",\"error\":{\"type\":\"$type\"," +
          "\"message\":\"$message\"}}").encodeToByteArray(),
    )

  /** Pulls the user turn back out of the request, finds the marker
   *  with the richest overlap, and builds an Anthropic-shaped wire
   *  answer around it. */
  private fun answer(body: ByteArray): ByteArray {
    // An unparsable body yields no content, so the answer is not_found with no paragraphs.
    val root = runCatching {
      Json.parseToJsonElement(body.decodeToString()) as? JsonObject
    }.getOrNull()
    val user = (root?.get("messages") as? JsonArray)
      ?.firstOrNull() as? JsonObject
    val content = user?.get("content") as? JsonArray ?: JsonArray(emptyList())
    val texts = content.mapNotNull {
      (it as? JsonObject)?.get("text")?.let { el ->
        (el as? JsonPrimitive)?.content
      }
    }
    // The last text block is the question; every earlier block is a paper.
    val paperTexts = texts.dropLast(1)
    val question = texts.lastOrNull().orEmpty()
    // The claim is the question's second line with surrounding quotes trimmed; fewer than two
    // lines give an empty claim.
    val claim = question.lines().drop(1).firstOrNull()?.trim('"').orEmpty()

    // Richest overlap wins; a strong hit is "supported".
    val claimWords = words(claim)
    var bestDoc: String? = null
    var bestIndex = 0
    var bestScore = 0.0
    for (paper in paperTexts) for (line in paper.lines()) {
      if (!line.startsWith("[")) continue
      val close = line.indexOf(']')
      if (close <= 0) continue
      // Markers look like "[doc¶3]" or "[3]"; the paragraph index is the last ¶-part, and lines
      // whose index isn't numeric are skipped.
      val ref = line.substring(1, close).split('¶')
      val index = ref.last().toIntOrNull() ?: continue
      val lineWords = words(line.substring(close + 1))
      // Score is the share of claim words found in the line, e.g. 11 of 20 words gives 0.55.
      val score = if (claimWords.isEmpty()) 0.0
      else claimWords.count { it in lineWords }.toDouble() / claimWords.size
      // Strict comparison keeps the earliest line on ties, and a zero score never replaces the
      // defaults.
      if (score > bestScore) {
        bestScore = score
        bestDoc = if (ref.size > 1) ref[0] else null
        bestIndex = index
      }
    }
    val verdict = when {
      bestScore >= 0.55 -> "supported"
      bestScore >= 0.35 -> "partial"
      else -> "not_found"
    }
    val picks = if (verdict == "not_found") "[]"
    else if (bestDoc != null) """[{"paper":"$bestDoc","paragraph":$bestIndex}]"""
    else "[$bestIndex]"
    val reason = "Scripted answer for tests."
    val shared = paperTexts.sumOf { it.length }
    // Integer division comes first: 4003 characters give 1000 * 1.6 = 1600 tokens.
    val hintTokens = (shared / 4 * 1.6).toLong()
    // The set only grows, so the same paper texts report a cache read on every later call.
    val hit = !warm.add(paperTexts.joinToString("\u0001"))

    val answerText = """{"verdict":"$verdict","paragraphs":$picks,"reason":"$reason"}"""
    return buildJsonObject {
      put("type", "message"); put("role", "assistant")
      put("model", OwnKeyProviders.anthropic.defaultModel.id)
      put("stop_reason", "end_turn")
      putJsonArray("content") {
        add(buildJsonObject { put("type", "text"); put("text", answerText) })
      }
      putJsonObject("usage") {
        put("input_tokens", (question.length / 4 * 1.6).toLong() + 10)
        put("output_tokens", 90)
        put("cache_creation_input_tokens", if (hit) 0L else hintTokens)
        put("cache_read_input_tokens", if (hit) hintTokens else 0L)
      }
    }.toString().encodeToByteArray()
  }

  /**
   * Words are lowercased runs of three or more letters or digits, minus STOP; a repeated word
   * counts once.
   */
  private fun words(text: String): Set<String> =
    Regex("[\\p{L}\\p{N}]{3,}").findAll(text.lowercase())
      .map { it.value }
      .filter { it !in STOP }
      .toSet()

  private companion object {
    val STOP =
      setOf("the", "and", "for", "with", "that", "this", "from", "was", "were", "are", "has", "have", "not")
  }
}
