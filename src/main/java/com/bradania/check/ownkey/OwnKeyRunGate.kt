package com.bradania.check.ownkey

import com.bradania.check.engine.OwnKeyQuote
import java.util.concurrent.CancellationException

/**
 * Der Schutzring um echte Batches: deckelt einen Lauf hart über das bestätigte
 * Budget und stoppt ihn nach dauerhaften Fehlern oder nach zu vielen
 * technischen Fehlschlägen in Folge.
 *
 * Vor jedem Senden wird der schlimmste Fall für das Paket reserviert; reicht
 * das Budget nicht, wird das Paket nicht gesendet. Nach dem Stopp verlassen
 * Pakete das Gerät gar nicht mehr.
 */
class OwnKeyRunGate(
    private val base: OwnKeyTransport,
    private val model: String,
    private val pricing: (String) -> OwnKeyPricing? = OwnKeyPricing::anthropic,
    /** Preise der Ausweichmodelle; für den schlimmsten Fall zählt jeweils das
     *  teuerste. */
    private val fallbackPricing: List<OwnKeyPricing> = OwnKeyPricing.anthropicFallbackModels
        .mapNotNull { OwnKeyPricing.anthropic(it) },
    private val maxOutputTokens: Int = 16_000,
) : OwnKeyTransport {

    // Immutable; every change swaps the whole value under the lock, so snapshot always returns a
    // consistent set of counts.
    data class Report(
        val answered: Int = 0,
        val refused: Int = 0,
        val spentUsd: Double = 0.0,
        val failures: Map<OwnKeyFailure, Int> = emptyMap(),
        /** Pakete, die der Deckel nicht senden ließ. */
        val skippedByLimit: Int = 0,
        /** Pakete, die nach dem Stopp gar nicht erst das Gerät verließen. */
        val skippedAfterStop: Int = 0,
        /** Warum der Lauf stand. Null: er wurde nicht gestoppt. */
        val stoppedBy: OwnKeyFailure? = null,
        /** Die bestätigte Obergrenze des Laufs. */
        val capUsd: Double? = null,
    ) {
        /** Pakete ohne verwertbare Antwort: Fehler, übersprungene und
         *  abgelehnte. */
        val fellBack: Int
            get() = failures.values.sum() + skippedByLimit + skippedAfterStop + refused

        /** Die Ursache für die Anzeige: das, was den Lauf beendete, sonst der
         *  häufigste Fehler. */
        val mainFailure: OwnKeyFailure?
            get() = stoppedBy ?: failures.maxByOrNull { it.value }?.key
    }

    private val lock = Any()
    private var budget: OwnKeyBudget? = null
    private var worstCase: Map<String, Double> = emptyMap()
    private var inARow = 0
    private var report = Report()

    /** Scharfschalten mit der echten Gesamtobergrenze. */
    fun arm(quote: OwnKeyQuote) = arm(quote.capUSD, quote.worstCase)

    // Re-arming replaces the budget and worst cases but keeps the report's counters.
    fun arm(capUsd: Double, worstCase: Map<String, Double>) {
        synchronized(lock) {
            budget = OwnKeyBudget(capUsd)
            this.worstCase = worstCase
            report = report.copy(capUsd = capUsd)
        }
    }

    val isArmed: Boolean get() = synchronized(lock) { budget != null }

    val snapshot: Report get() = synchronized(lock) { report }

    /** Grund, warum ein Paket nicht gesendet wurde. */
    sealed interface Refusal {
        /** Nicht scharfgeschaltet: kein bestätigter Kostenvoranschlag. */
        data object NotConfirmed : Refusal

        /** Der Deckel ist erreicht. */
        data object Limit : Refusal

        /** Der Lauf steht. Der Grund ist längst gezählt. */
        data class Stopped(val failure: OwnKeyFailure) : Refusal
    }

    /** Reserviert den schlimmsten Fall vor dem Senden und verbucht danach die
     *  tatsächlichen Kosten. */
    override suspend fun send(body: ByteArray): OwnKeyResult {
        // The body hash looks up the quoted worst case; bodies not in the quote use
        // fallbackWorstCase instead.
        val hash = OwnKeyBody.hash(body)
        val reserved = synchronized(lock) {
            // Returns from inside the inline synchronized block, which releases the lock; an
            // unarmed gate records nothing in the report.
            val current = budget ?: return OwnKeyResult.NotSent(Refusal.NotConfirmed)
            report.stoppedBy?.let { stop ->
                report = report.copy(skippedAfterStop = report.skippedAfterStop + 1)
                return OwnKeyResult.NotSent(Refusal.Stopped(stop))
            }
            (worstCase[hash] ?: fallbackWorstCase(body)).also { needed ->
                if (!current.reserve(needed)) {
                    report = report.copy(skippedByLimit = report.skippedByLimit + 1)
                    return OwnKeyResult.NotSent(Refusal.Limit)
                }
            }
        }
        // Bei Abbruch die Reservierung freigeben, sonst bliebe dieser Teil des
        // Deckels für immer blockiert.
        val result = try {
            base.send(body)
        } catch (e: CancellationException) {
            // A cancelled send is neither answered nor failed, so only the reservation is released
            // and no counter changes.
            synchronized(lock) { budget?.settle(reserved, 0.0) }
            throw e
        }
        val answer =
            (result as? OwnKeyResult.Answered)?.takeIf { it.isSuccess }?.body
                ?.let(AnthropicReplySummary::read)
        // Eine erfolgreiche, aber nicht lesbare Antwort zählt als UNREADABLE.
        val failure = when {
            answer != null -> null
            // A successful reply that cannot be read still counts as a failure, not an answer.
            result is OwnKeyResult.Answered && result.isSuccess -> OwnKeyFailure.UNREADABLE
            else -> OwnKeyFailure.of(result) ?: OwnKeyFailure.UNREADABLE
        }
        synchronized(lock) {
            if (answer != null) {
                val usedModel = answer.model ?: model
                val authoritative = pricing(usedModel) ?: pricing(model)
                val actual = authoritative?.cost(answer.usage) ?: 0.0
                // Die Reservierung durch die tatsächlichen Kosten ersetzen.
                // Ablehnungen sind Antworten und werden ebenso verbucht.
                budget?.settle(reserved, actual)
                report = report.copy(
                    answered = report.answered + if (answer.refused) 0 else 1,
                    refused = report.refused + if (answer.refused) 1 else 0,
                    spentUsd = report.spentUsd + actual,
                )
                // Only a readable answer, refused or not, resets the streak; a cancelled send
                // leaves it unchanged.
                inARow = 0
            } else if (failure != null) {
                budget?.settle(reserved, 0.0)
                inARow++
                val stop = report.stoppedBy ?: failure.takeIf {
                    // A permanent failure stops at once; otherwise the second failure in a row
                    // stops the run.
                    it.isPermanent || inARow >= TRANSIENT_FAILURES_IN_A_ROW
                }
                report = report.copy(
                    failures = report.failures + (failure to (report.failures[failure] ?: 0) + 1),
                    stoppedBy = stop,
                )
            }
        }
        // Das Ergebnis geht unverändert an den Aufrufer.
        return result
    }

    /**
     * Der schlimmste Fall für ein Paket ohne Eintrag im Kostenvoranschlag:
     * Eingabe zum angefragten Modell plus zum teuersten Ausweichmodell,
     * Ausgabe zum höchsten Ausgabepreis.
     */
    private fun fallbackWorstCase(body: ByteArray): Double {
        val requested = pricing(model) ?: UNKNOWN_TIER
        val input = body.size.toLong()
        // Counts each body byte as one input token and takes the higher of the input and
        // cache-write prices; 10_000 bytes at 3.75 per million give 0.0375 USD.
        fun inputCost(p: OwnKeyPricing): Double = input * maxOf(p.input, p.cacheWrite) / 1_000_000
        // An empty fallback list adds nothing here.
        val richest = fallbackPricing
            .maxOfOrNull { inputCost(it) } ?: 0.0
        // Output is priced at the highest output price for the full maxOutputTokens; 15.0 per
        // million times 16_000 gives 0.24 USD.
        val priciestOutput = (listOf(requested) + fallbackPricing).maxOf { it.output }
        return inputCost(requested) +
            richest +
            priciestOutput * maxOutputTokens / 1_000_000
    }

    companion object {
        /** Angenommener Preis für ein Modell ohne bekannte Preise. */
        private val UNKNOWN_TIER = OwnKeyPricing(25.0, 125.0, 31.25, 2.5, 0)

        /** So viele nicht erstattete technische Fehlschläge dürfen in Folge kommen. */
        const val TRANSIENT_FAILURES_IN_A_ROW = 2
    }
}
