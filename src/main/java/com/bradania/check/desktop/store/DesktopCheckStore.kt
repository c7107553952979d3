package com.bradania.check.desktop.store

import com.bradania.check.desktop.family.DesktopFamilyFolder
import com.bradania.check.store.BuyResult
import com.bradania.check.store.CheckStore
import com.bradania.check.store.FamilyAnswer
import com.bradania.check.store.FamilyCode
import com.bradania.check.store.FamilyCodeAcceptance
import com.bradania.check.store.FamilyCodeKeeper
import com.bradania.check.store.FamilyCodeResult
import com.bradania.check.store.IssuedCode
import com.bradania.check.store.KeyValueStore
import com.bradania.check.store.LicenceVerifier
import com.bradania.check.store.LinkResult
import com.bradania.check.store.Offer
import com.bradania.check.store.ProDecision
import com.bradania.check.store.ProRules
import com.bradania.check.store.PurchaseRoute
import com.bradania.check.store.BradaniaServer
import com.bradania.check.store.BradaniaSession
import com.bradania.check.store.RestoreResult
import com.bradania.check.store.ServerError
import com.bradania.check.store.SignInProblem
import com.bradania.check.store.SignedInAccount
import com.bradania.check.store.StoreActivity
import com.bradania.check.store.StoreNotice
import com.bradania.check.store.StoreSignals
import com.bradania.check.store.StoreState

import java.io.IOException
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put

/**
 * The desktop [CheckStore]: checkout opens in the browser, and the server's entitlement decides
 * Pro. A licence written under [KEY_LICENCE] only counts once [LicenceVerifier] accepts it for
 * the signed-in user.
 */
class DesktopCheckStore(
    private val server: BradaniaServer,
    private val prefs: KeyValueStore,
    private val scope: CoroutineScope,
    private val openUrl: (String) -> Boolean,
    private val family: DesktopFamilyFolder? = null,
    private val licences: LicenceVerifier = LicenceVerifier.PRODUCTION,
    private val debugUnlocked: Boolean = false,
    private val signals: StoreSignals = StoreSignals.NONE,
    private val main: CoroutineDispatcher = Dispatchers.Default.limitedParallelism(1),
    private val io: CoroutineDispatcher = Dispatchers.IO,
    private val clock: () -> Long = System::currentTimeMillis,
    private val pollIntervalMillis: Long = 5_000,
    private val pollLimitMillis: Long = 20 * 60_000,
) : CheckStore {

    /** The fixed list price. */
    private val proPrice = "US$19.99"

    /** The fixed family price. */
    private val proFamilyPrice = "US$9.99"

    /** Keeps the accepted family code in [prefs]. */
    private val keeper = FamilyCodeKeeper(prefs)

    /** Guards the family folder against racing writes; separate so the main coordination never waits on it. */
    private val familyWrites = io.limitedParallelism(1)

    /** Device proofs read from the family folder. */
    private var deviceProofs: List<Pair<String, String>> = emptyList()

    private val mutableState = MutableStateFlow(StoreState(PurchaseRoute.Route.WEB))
    override val state: StateFlow<StoreState> = mutableState.asStateFlow()
    override val isPro: Flow<Boolean> =
        state.map { it.isPro }.distinctUntilChanged()

    private var started = false
    private var session: BradaniaSession? = null

    /** The stored licence; it counts only once it verifies for the session's user. */
    private var licence: String? = null

    /** The family answer and the account it was asked for. */
    private var familyAnswer: Pair<String?, FamilyAnswer>? = null

    /**
     * Set when the web checkout cannot sell the family offer yet; it hides the family price until
     * an eligible answer arrives.
     */
    private var familyCheckoutUnavailable = false

    /** The family code this Mac accepted, kept until it expires or is refused. */
    private var acceptance: FamilyCodeAcceptance? = null

    private var activity: StoreActivity? = null
    private var notice: StoreNotice? = null

    /** The offer chosen while signed out, bought once sign-in completes if it is still offered. */
    private var buyAfterSignIn: Offer? = null
    private var waiting: Job? = null

    /** What the family folder last got; [syncFamilyFolder] compares instead of rewriting every time. */
    private var familySynced: Pair<String?, String?>? = null

    /**
     * State is restored from prefs and published before start, but the family folder is left alone
     * until start runs.
     */
    init {
        session = loadSession()
        licence = prefs.get(KEY_LICENCE)
        acceptance = keeper.current(clock())
        publish()
    }

    // ---- Derived state ------------------------------------------------------------------

    private fun verifiedLicence(): LicenceVerifier.Verified? {
        // Without a session nothing verifies, so a stored licence alone never makes this Mac Pro.
        val current = session ?: return null
        val token = licence ?: return null
        return licences.verify(token, current.userId)
    }

    private fun decision(): ProDecision =
        ProRules.decide(PurchaseRoute.Route.WEB, debugUnlocked, verifiedLicence(), emptyList())

    /** The family answer for the signed-in user, or null when it belongs to someone else. */
    private fun answer(): FamilyAnswer? {
        val (owner, value) = familyAnswer ?: return null
        // An answer fetched while signed out has a null owner, so it applies only while still
        // signed out.
        return if (owner == session?.userId) value else null
    }

    /** The route by which this Mac may get Pro discounted, or null when it may not. */
    private fun familyVia(): String? {
        val current = answer()
        // A server answer takes precedence over device proofs and stored codes, so an ineligible
        // answer hides the family price even when a proof exists.
        if (current != null) return if (current.eligible) (current.proof ?: "account") else null
        if (deviceProofs.isNotEmpty()) return "device"
        return acceptance?.takeIf { it.isValid(clock()) }?.let { "code" }
    }

    /**
     * This must match the offersFamily calculation in publish.
     */
    private fun offersFamilyPrice(): Boolean =
        !decision().isPro && familyVia() != null && !familyCheckoutUnavailable

    /** The one device proof this Mac presents: the first one read. */
    private fun deviceProof(): String? = deviceProofs.firstOrNull()?.second

    /** Recompute the observable state and keep the family folder in sync. Call only from [main]. */
    private fun publish() {
        val decision = decision()
        // Pro hides every family route.
        val via = if (decision.isPro) null else familyVia()
        val offersFamily = !decision.isPro && via != null && !familyCheckoutUnavailable
        mutableState.value = StoreState(
            route = PurchaseRoute.Route.WEB,
            isPro = decision.isPro,
            proSource = decision.source,
            prices = mapOf(Offer.PRO to proPrice, Offer.PRO_FAMILY to proFamilyPrice),
            offersFamilyPrice = offersFamily,
            // The solo price hides while the family price is offered or the family answer is a
            // silent one.
            offersCodeLine = !decision.isPro && !offersFamily &&
                !FamilyCode.SILENT_REASONS.contains(answer()?.reason) && !familyCheckoutUnavailable,
            familyVia = if (offersFamily) via else null,
            activity = activity,
            account = session?.let { SignedInAccount(it.userId, it.email) },
            buyAfterSignIn = buyAfterSignIn,
            notice = notice,
        )
        syncFamilyFolder()
    }

    private fun syncFamilyFolder() {
        val folder = family ?: return
        // Nothing is written before start or while debug-unlocked.
        if (!started || debugUnlocked) return
        val current = verifiedLicence()
        // Share the licence only while it verifies, and as bought only when it was bought.
        val wanted = Pair(
            if (current != null) licence else null,
            if (current != null && current.bought) licence else null,
        )
        // familySynced records what was sent, not what was written, so the same pair is never
        // queued twice.
        if (wanted == familySynced) return
        familySynced = wanted
        // Writes run one at a time on familyWrites, in the order they were queued.
        scope.launch(familyWrites) { syncFolder(folder, wanted) }
    }

    /** Writes the verified and the bought licence of [wanted] into [folder], or removes them. */
    private fun syncFolder(folder: DesktopFamilyFolder, wanted: Pair<String?, String?>) {
        folder.syncOwnLicence(wanted.first, wanted.second)
    }

    /**
     * main allows one block at a time, but blocks interleave at every suspension point, so state
     * read before a server call may have changed by the time it returns.
     */
    private suspend fun <T> onMain(block: suspend () -> T): T =
        withContext(main) { block() }

    // ---- Lifecycle ----------------------------------------------------------------------

    override fun start() {
        scope.launch(main) {
            // The check and set both run on main, so a second start does nothing.
            if (started) return@launch
            started = true
            // Publishing before any network call shows the stored state at once, and now that
            // started is set it lets the folder sync run.
            publish()
            refreshDeviceProofs()
            syncAccount()
            publish()
        }
    }

    override suspend fun resumed() {
        onMain {
            refreshDeviceProofs()
            syncAccount()
            // Returning from the browser checks for the payment without waiting for the next poll.
            if (activity == StoreActivity.AWAITING_PAYMENT) paymentLanded()
            publish()
        }
    }

    override suspend fun refreshOffers() {
        onMain {
            acceptance = keeper.current(clock())
            askFamily()
            publish()
        }
    }

    /** Read the device proofs out of the family folder. */
    private suspend fun refreshDeviceProofs() {
        val folder = family ?: return
        // The folder is read on io.
        deviceProofs = withContext(io) { readDeviceProofs(folder) }
    }

    /** The other editions' licences in [folder] that [licences] finds bought for their own edition. */
    private fun readDeviceProofs(folder: DesktopFamilyFolder): List<Pair<String, String>> =
        folder.verifiedOtherLicences(licences)

    // ---- Account ------------------------------------------------------------------------

    private enum class Sync { ANSWERED, OFFLINE, SIGNED_OUT, NO_SESSION }

    /** Refresh the entitlement with the held session. Call only from [main]. */
    private suspend fun syncAccount(): Sync {
        val current = session ?: return Sync.NO_SESSION
        return try {
            val entitlement = server.entitlement(current)
            // The session may have changed while the request was out, so the answer is applied
            // only if it names the user that asked and that user is still signed in.
            if (entitlement.userId == current.userId && session?.userId == current.userId) {
                val token = entitlement.licence
                // A proOwned answer whose token does not verify leaves the stored licence as it
                // is; only an answer that Pro is not owned clears it.
                if (entitlement.proOwned && token != null && licences.verify(token, current.userId) != null) {
                    if (licence != token) {
                        licence = token
                        prefs.put(KEY_LICENCE, token)
                    }
                } else if (!entitlement.proOwned) {
                    licence = null
                    prefs.put(KEY_LICENCE, null as String?)
                }
                publish()
            }
            Sync.ANSWERED
        } catch (error: CancellationException) {
            // Cancellation is rethrown so that it is never reported as offline.
            throw error
        } catch (error: ServerError) {
            // An ended session signs this Mac out; any other server error counts as offline.
            if (error.sessionEnded) {
                leave(StoreNotice.SIGNED_OUT)
                Sync.SIGNED_OUT
            } else Sync.OFFLINE
        } catch (error: Exception) {
            Sync.OFFLINE
        }
    }

    /** Forget this Mac's session and every verdict that belonged to it. Call only from [main]. */
    private fun leave(why: StoreNotice?) {
        stopWaitingNow()
        session = null
        licence = null
        prefs.put(KEY_SESSION, null as String?)
        prefs.put(KEY_LICENCE, null as String?)
        familyAnswer = null
        buyAfterSignIn = null
        // A null reason keeps whatever notice is already showing.
        if (why != null) notice = why
        publish()
    }

    /**
     * Malformed or non-object JSON, or a missing token or userId, gives no session; a missing
     * email becomes empty.
     */
    private fun loadSession(): BradaniaSession? = runCatching {
        val raw = prefs.get(KEY_SESSION) ?: return null
        val obj = json.parseToJsonElement(raw) as? JsonObject ?: return null
        val token = obj.text("token") ?: return null
        val userId = obj.text("userId") ?: return null
        BradaniaSession(token, userId, obj.text("email").orEmpty())
    }.getOrNull()

    private fun saveSession(value: BradaniaSession) {
        val raw = buildJsonObject {
            put("token", value.token)
            put("userId", value.userId)
            put("email", value.email)
        }.toString()
        prefs.put(KEY_SESSION, raw)
    }

    /**
     * Only string values count; numbers, booleans and JSON null read as absent.
     */
    private fun JsonObject.text(key: String): String? =
        (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull

    /**
     * Ask the server how this Mac may get Pro discounted. An unanswered request clears the
     * family answer, so only a device proof or a stored code can still offer the family price.
     */
    private suspend fun askFamily() {
        // A Pro user is never offered a family price, so there is nothing to ask.
        if (decision().isPro) return
        refreshDeviceProofs()
        val current = session
        val code = acceptance?.code
        val device = deviceProof()
        // With nothing to present, the answer is cleared without asking the server.
        if (current == null && code == null && device == null) {
            familyAnswer = null
            return
        }
        try {
            val value = server.familyCheck(current, code, device)
            // An answer for an account that is no longer signed in is dropped, leaving the
            // previous answer in place.
            if (session?.userId != current?.userId) return // the account changed while asking
            familyAnswer = Pair(current?.userId, value)
            if (value.eligible) familyCheckoutUnavailable = false
            // A code is forgotten only when one was sent and the refusal names the code or its
            // purchase.
            if (!value.eligible && code != null && value.reason in CODE_REASONS) {
                // A refused code is forgotten.
                keeper.forget()
                acceptance = null
            }
            // The server says Pro is already owned, so the entitlement is fetched to pick up the
            // licence.
            if (value.reason == "already_owned") syncAccount()
        } catch (error: CancellationException) {
            throw error
        } catch (error: ServerError) {
            // Losing the answer leaves only a device proof or a still-valid code to offer the
            // family price.
            if (error.sessionEnded) leave(StoreNotice.SIGNED_OUT) else familyAnswer = null
        } catch (error: Exception) {
            familyAnswer = null
        }
    }

    // ---- Family code --------------------------------------------------------------------

    override suspend fun checkFamilyCode(typed: String): FamilyCodeResult = onMain {
        signals.signal("Family.code", mapOf("step" to "entered"))
        // A code that does not canonicalise is refused without asking the server.
        val code = FamilyCode.canonical(typed) ?: return@onMain FamilyCodeResult.INVALID
        val current = session
        val result = try {
            val value = server.familyCheck(current, code, deviceProof())
            familyAnswer = Pair(current?.userId, value)
            when {
                value.eligible -> {
                    // The acceptance time is kept, since validity is later judged against clock().
                    val answer = FamilyCodeAcceptance(code, clock(), value.sourceEdition)
                    keeper.keep(answer)
                    acceptance = answer
                    familyCheckoutUnavailable = false
                    FamilyCodeResult.ACCEPTED
                }
                value.reason == "no_upgrade" -> FamilyCodeResult.UNAVAILABLE
                value.reason == "already_owned" -> {
                    syncAccount()
                    FamilyCodeResult.UNAVAILABLE
                }
                else -> FamilyCodeResult.of(FamilyCode.rejection(value.reason))
            }.also { verdict ->
                val step = when (verdict) {
                    FamilyCodeResult.ACCEPTED -> "accepted"
                    FamilyCodeResult.UNAVAILABLE -> "unavailable"
                    else -> "rejected"
                }
                signals.signal("Family.code", buildMap {
                    put("step", step)
                    if (step == "rejected") put("reason", FamilyCode.reportedReason(value.reason))
                })
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // An ended session signs out, but the result is still reported as unavailable.
            if (error is ServerError && error.sessionEnded) leave(StoreNotice.SIGNED_OUT)
            signals.signal(
                "Family.code",
                mapOf("step" to "unavailable", "reason" to if (error is ServerError) error.code else "offline"),
            )
            FamilyCodeResult.UNAVAILABLE
        }
        publish()
        result
    }

    // ---- Buying -------------------------------------------------------------------------

    override suspend fun buy(offer: Offer): BuyResult = onMain {
        // Debounced: a second open would be a second purchase waiting to happen.
        if (activity == StoreActivity.BUYING || activity == StoreActivity.RESTORING) return@onMain BuyResult.FAILED
        if (decision().isPro) return@onMain BuyResult.ALREADY_OWNED
        notice = null

        signals.signal("Purchase.buyTapped", mapOf("product" to offer.analyticsName))

        // Never charge a family price that is not offered right now.
        if (offer == Offer.PRO_FAMILY && !offersFamilyPrice()) {
            notice = StoreNotice.FAMILY_REFUSED
            publish()
            return@onMain BuyResult.FAILED
        }

        val current = session
        if (current == null) {
            // Keep the choice: a family buy must be resolved again once the user is in.
            buyAfterSignIn = offer
            notice = StoreNotice.NEEDS_SIGN_IN
            publish()
            return@onMain BuyResult.NEEDS_SIGN_IN
        }

        // Any earlier wait is stopped before a new checkout opens.
        stopWaitingNow()
        // failureWord reads notice, so it must run before anything else changes notice; publish
        // runs for every verdict.
        buyOnWeb(offer, current).also { verdict ->
            // Only a failed checkout is reported as a failure.
            if (verdict == BuyResult.FAILED) {
                signals.signal(
                    "Purchase.failed",
                    mapOf("product" to offer.analyticsName, "reason" to failureWord()),
                )
            }
        }.also { publish() }
    }

    /** The reason a failed buy reports, read from the [notice] that [buyOnWeb] left behind. */
    private fun failureWord(): String = when (notice) {
        StoreNotice.OFFLINE -> "offline"
        StoreNotice.FAMILY_REFUSED,
        StoreNotice.CODE_EXPIRED,
        StoreNotice.CODE_USED,
        StoreNotice.CODE_SAME_EDITION -> "upgrade_not_eligible"
        StoreNotice.WEB_NOT_YET,
        StoreNotice.WEB_FAMILY_NOT_YET -> "checkout_unavailable"
        else -> "error"
    }

    private suspend fun buyOnWeb(offer: Offer, current: BradaniaSession): BuyResult {
        val familyOffer = offer == Offer.PRO_FAMILY
        // BUYING is set before any network call so that a second buy or restore is refused while
        // this one runs.
        activity = StoreActivity.BUYING
        publish()
        return try {
            val checkout = if (familyOffer) {
                // Only a still-valid stored code is sent.
                val stored = acceptance?.takeIf { it.isValid(clock()) }?.code
                server.upgradeCheckout(current, stored, deviceProof())
            } else {
                server.checkout(current)
            }
            signals.signal("Purchase.checkoutOpened", mapOf("product" to offer.analyticsName))
            // openUrl runs on io since it may block; the finally below still clears BUYING on this
            // early return.
            if (!withContext(io) { openUrl(checkout.url) }) {
                notice = StoreNotice.CHECKOUT
                return BuyResult.FAILED
            }
            beginWaiting()
            BuyResult.AWAITING_PAYMENT
        } catch (error: CancellationException) {
            throw error
        } catch (error: ServerError) {
            when {
                error.code == "already_owned" -> {
                    syncAccount()
                    // If the sync shows Pro, no notice is needed.
                    notice = if (decision().isPro) null else StoreNotice.ALREADY_OWNED
                    BuyResult.ALREADY_OWNED
                }
                error.code == "upgrade_not_eligible" -> {
                    notice = when (FamilyCode.rejection(error.reason)) {
                        FamilyCode.Rejection.EXPIRED -> StoreNotice.CODE_EXPIRED
                        FamilyCode.Rejection.USED -> StoreNotice.CODE_USED
                        FamilyCode.Rejection.SAME_EDITION -> StoreNotice.CODE_SAME_EDITION
                        FamilyCode.Rejection.INVALID -> StoreNotice.FAMILY_REFUSED
                    }
                    // The offer collapses here, and so should the stored code: a code the
                    // server just refused must not be what the next checkout asks for.
                    familyAnswer = Pair(current.userId, FamilyAnswer(false, reason = error.reason ?: error.code))
                    keeper.forget()
                    acceptance = null
                    BuyResult.FAILED
                }
                // && binds tighter than ||, so this is a checkout_unavailable code, or a 400 or
                // 404 for a family offer only.
                error.code == "checkout_unavailable" ||
                    familyOffer && (error.status == 400 || error.status == 404) -> {
                    // The web checkout cannot sell this offer yet; a family offer stands down so
                    // the failure cannot loop.
                    if (familyOffer) {
                        // This flag also hides the solo price, so both prices stay hidden until an
                        // eligible family answer clears it.
                        familyCheckoutUnavailable = true
                        notice = StoreNotice.WEB_FAMILY_NOT_YET
                    } else {
                        notice = StoreNotice.WEB_NOT_YET
                    }
                    BuyResult.FAILED
                }
                error.code == "session_required" -> {
                    notice = StoreNotice.NEEDS_SIGN_IN
                    BuyResult.FAILED
                }
                else -> {
                    when {
                        error.sessionEnded -> leave(StoreNotice.SIGNED_OUT)
                        // A 5xx counts as offline, any other status as a checkout failure.
                        error.status >= 500 -> notice = StoreNotice.OFFLINE
                        else -> notice = StoreNotice.CHECKOUT
                    }
                    BuyResult.FAILED
                }
            }
        } catch (error: Exception) {
            notice = StoreNotice.OFFLINE
            BuyResult.FAILED
        } finally {
            // Only BUYING is cleared; AWAITING_PAYMENT set by beginWaiting survives the return.
            if (activity == StoreActivity.BUYING) activity = null
        }
    }

    /**
     * Poll for the payment until it lands, or until [pollLimitMillis] has passed, and then say
     * that the wait timed out.
     */
    private fun beginWaiting() {
        // Only one poll runs at a time.
        waiting?.cancel()
        activity = StoreActivity.AWAITING_PAYMENT
        publish()
        waiting = scope.launch(main) {
            // Only the delays are counted, not the time spent syncing, so the real wait runs
            // longer than the limit. With the defaults of 5,000 and 1,200,000 ms that is at most
            // 240 polls.
            var waited = 0L
            while (isActive) {
                delay(pollIntervalMillis)
                waited += pollIntervalMillis
                if (paymentLanded()) return@launch
                if (waited >= pollLimitMillis) {
                    // The wait stops before the timeout notice, so the notice is not cleared by
                    // stopWaitingNow's publish.
                    stopWaitingNow()
                    notice = StoreNotice.PAYMENT_TIMED_OUT
                    publish()
                    return@launch
                }
            }
        }
    }

    private suspend fun paymentLanded(): Boolean {
        syncAccount()
        // Any verified licence counts as landed, not one tied to this particular checkout.
        if (verifiedLicence() == null) return false
        // Completion is reported only when a wait was running, so a manual check or resume without
        // a wait sends no signal.
        val wasWaiting = activity == StoreActivity.AWAITING_PAYMENT
        stopWaitingNow()
        if (wasWaiting) signals.signal("Purchase.completed", mapOf("product" to "pro"))
        publish()
        return true
    }

    override suspend fun checkPaymentNow() {
        onMain { paymentLanded() }
    }

    override fun stopWaiting() {
        // Returns at once; the wait stops once main runs this.
        scope.launch(main) { stopWaitingNow() }
    }

    private fun stopWaitingNow() {
        waiting?.cancel()
        waiting = null
        if (activity == StoreActivity.AWAITING_PAYMENT) activity = null
        publish()
    }

    // ---- Restore, sign-in, sign-out -----------------------------------------------------

    override fun clearNotice() {
        scope.launch(main) {
            notice = null
            publish()
        }
    }

    /**
     * The desktop store has no Play purchase to link.
     */
    override suspend fun linkPlayPurchase(): LinkResult = LinkResult.NOTHING_TO_LINK

    override suspend fun restore(): RestoreResult = onMain {
        // A busy store reports nothing found rather than starting a second operation.
        if (activity == StoreActivity.BUYING || activity == StoreActivity.RESTORING) {
            return@onMain RestoreResult.NOTHING_FOUND
        }
        notice = null
        if (session == null) {
            notice = StoreNotice.NEEDS_SIGN_IN
            publish()
            return@onMain RestoreResult.NEEDS_SIGN_IN
        }
        activity = StoreActivity.RESTORING
        publish()
        // RESTORING is cleared even when the sync is cancelled.
        val sync = try {
            syncAccount()
        } finally {
            activity = null
        }
        val owned = decision().isPro
        signals.signal("Purchase.restored", mapOf("found" to if (owned) "yes" else "no"))
        publish()
        // Ownership is checked first, so a verified stored licence reports RESTORED even when the
        // sync was offline.
        when {
            owned -> RestoreResult.RESTORED
            sync == Sync.OFFLINE -> RestoreResult.OFFLINE
            sync == Sync.SIGNED_OUT -> RestoreResult.NEEDS_SIGN_IN
            else -> RestoreResult.NOTHING_FOUND
        }
    }

    override suspend fun requestSignInCode(email: String, locale: String): SignInProblem? = onMain {
        try {
            server.requestSignInCode(email, locale)
            null
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            signInProblem(error, atEmail = true)
        }
    }

    override suspend fun signIn(email: String, code: String): SignInProblem? = onMain {
        try {
            signedIn(server.signIn(email, code))
            null
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            signInProblem(error, atEmail = false)
        }
    }

    private fun signInProblem(error: Exception, atEmail: Boolean): SignInProblem {
        // Anything that is not a ServerError, such as a network failure, counts as offline.
        if (error !is ServerError) return SignInProblem.OFFLINE
        return when {
            // A 400 means a bad email when asking for a code and a bad code when signing in.
            error.status == 400 -> if (atEmail) SignInProblem.INVALID_EMAIL else SignInProblem.CODE_INVALID
            error.status == 401 -> SignInProblem.CODE_INVALID
            error.status == 429 -> SignInProblem.RATE_LIMITED
            // A 503 naming the mail or account service is its own problem, not "offline".
            error.status == 503 && (error.code == "mail_unavailable" || error.code == "account_unavailable") ->
                SignInProblem.MAIL_UNAVAILABLE
            else -> SignInProblem.OFFLINE
        }
    }

    private suspend fun signedIn(next: BradaniaSession) {
        // Also true when signing in from signed out, since null never equals a user id, so a
        // licence stored without a session is dropped too.
        val switched = session?.userId != next.userId
        if (switched) {
            // Verdicts belong to the account that earned them.
            licence = null
            prefs.put(KEY_LICENCE, null as String?)
        }
        session = next
        saveSession(next)
        familyAnswer = null
        notice = null
        publish()
        // The entitlement is synced before the family question, so askFamily skips the server when
        // the user turns out to be Pro.
        syncAccount()
        askFamily()
        publish()

        val chosen = buyAfterSignIn ?: return
        buyAfterSignIn = null
        // Publishing here clears buyAfterSignIn before the buy is retried.
        publish()
        // Repeat the buy only if the chosen price is still the one offered.
        val stillOffered = if (chosen == Offer.PRO_FAMILY) offersFamilyPrice() else !offersFamilyPrice()
        // Launched separately so sign-in returns without waiting for the checkout; buy queues
        // through main.
        if (!decision().isPro && stillOffered) scope.launch(main) { buy(chosen) }
    }

    override suspend fun signOut() {
        onMain {
            val token = session ?: return@onMain
            // The local sign-out happens whether or not the server call succeeds.
            runCatching { server.signOut(token) }
            leave(null)
        }
    }

    override suspend fun deleteAccount(): Boolean = onMain {
        val token = session ?: return@onMain false
        try {
            server.deleteAccount(token)
        } catch (error: CancellationException) {
            throw error
        } catch (error: ServerError) {
            if (error.sessionEnded) leave(StoreNotice.SIGNED_OUT) else {
                notice = StoreNotice.OFFLINE
                publish()
            }
            return@onMain false
        } catch (error: Exception) {
            notice = StoreNotice.OFFLINE
            publish()
            return@onMain false
        }
        // Only a confirmed deletion signs out, with no notice.
        leave(null)
        true
    }

    override suspend fun issueFamilyCode(): IssuedCode? = onMain {
        val token = session
        if (token == null) {
            notice = StoreNotice.NEEDS_SIGN_IN
            publish()
            return@onMain null
        }
        try {
            server.familyCode(token).also {
                signals.signal("Family.code", mapOf("step" to "issued"))
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: ServerError) {
            if (error.sessionEnded) leave(StoreNotice.SIGNED_OUT) else {
                // A 403 means this account may not issue a code; anything else counts as offline.
                notice = if (error.status == 403) StoreNotice.CODE_ISSUE_UNAVAILABLE else StoreNotice.OFFLINE
            }
            publish()
            null
        } catch (error: IOException) {
            notice = StoreNotice.OFFLINE
            publish()
            null
        }
    }

    companion object {
        /**
         * Holds a JSON object with token, userId and email strings.
         */
        const val KEY_SESSION = "check.purchase.session"

        /** The licence that sets Pro; it only counts once it verifies for the session's user. */
        const val KEY_LICENCE = "check.purchase.licence"

        /** Refusals after which a stored family code is forgotten. */
        private val CODE_REASONS = setOf(
            "code_invalid", "code_expired", "code_same_edition",
            "family_purchase_used", "family_purchase_revoked"
        )

        private val json = Json { ignoreUnknownKeys = true }
    }
}
