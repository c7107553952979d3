package com.bradania.check.store

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * The two-step email sign-in flow: ask for an address, send the code, then verify it.
 *
 * The class works only through [CheckStore], and its only output is a [StateFlow] of [State].
 */
class EmailSignIn(
    private val store: CheckStore,
    private val locale: () -> String,
) {

    /** Which of the two screens is showing. A null stage in [State] means no sign-in is in progress. */
    enum class Stage { EMAIL, CODE }

    data class State(
        val stage: Stage? = null,
        /** The address as typed, kept so the code screen can name it and a resend needs no retyping. */
        val email: String = "",
        val busy: Boolean = false,
        val problem: SignInProblem? = null,
    )

    private val mutable = MutableStateFlow(State())
    val state: StateFlow<State> = mutable.asStateFlow()

    /** Open the flow on its first screen. */
    fun begin() {
        /**
         * This keeps the last typed address but clears any busy flag or problem.
         */
        mutable.update { State(stage = Stage.EMAIL, email = it.email) }
    }

    /** Abandon the flow. */
    fun cancel() {
        mutable.value = State()
    }

    /** Step back from the code screen to the address screen. */
    fun backToEmail() {
        mutable.update { if (it.stage == Stage.CODE) it.copy(stage = Stage.EMAIL, problem = null) else it }
    }

    /** Send a code to [address] and, if that works, move on to asking for it. */
    suspend fun sendCode(address: String): Boolean = request(address.trim())

    /** Ask for the code again at the address already entered. */
    suspend fun resend(): Boolean = request(mutable.value.email)

    private suspend fun request(address: String): Boolean {
        // A second send while one is in flight returns false and leaves the state untouched.
        if (mutable.value.busy) return false
        if (!looksLikeAnAddress(address)) {
            mutable.update { it.copy(problem = SignInProblem.INVALID_EMAIL) }
            return false
        }
        mutable.update { it.copy(busy = true, problem = null) }
        val problem = store.requestSignInCode(address, locale())
        mutable.update {
            // The address is stored only on success, so a failed send keeps the previous one for
            // resend.
            if (problem == null) it.copy(stage = Stage.CODE, email = address, busy = false)
            else it.copy(busy = false, problem = problem)
        }
        return problem == null
    }

    /**
     * Verify the six-digit [code]. On success the flow closes itself.
     */
    suspend fun verify(code: String): Boolean {
        // This snapshot is taken before the suspension, so the address checked is the one at call
        // time.
        val now = mutable.value
        if (now.busy || now.stage != Stage.CODE) return false

        val digits = code.trim()
        if (digits.length != 6 || !digits.all { it in '0'..'9' }) {
            // Caught here so it never costs a round trip.
            mutable.update { it.copy(problem = SignInProblem.CODE_INVALID) }
            return false
        }

        mutable.update { it.copy(busy = true, problem = null) }
        val problem = store.signIn(now.email, digits)
        if (problem == null) {
            // This empties the address as well, so a later begin starts blank.
            mutable.value = State()
        } else {
            mutable.update { it.copy(busy = false, problem = problem) }
        }
        return problem == null
    }

    companion object {
        /**
         * A deliberately light check, not RFC 5322: no whitespace, one '@' with something
         * before it, and a dotted domain that neither starts nor ends with a dot.
         */
        fun looksLikeAnAddress(text: String): Boolean {
            if (text.length > 254 || text.any { it.isWhitespace() }) return false
            val at = text.split('@')
            if (at.size != 2 || at[0].isEmpty()) return false
            val domain = at[1]
            return domain.contains('.') && domain.first() != '.' && domain.last() != '.'
        }
    }
}
