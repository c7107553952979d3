package com.bradania.check.store

/**
 * The signed-in account session. [toString] leaves out the token and the email.
 */
data class BradaniaSession(val token: String, val userId: String, val email: String) {
    /**
     * Keeps the token and email out of any text built from the session.
     */
    override fun toString(): String = "BradaniaSession(userId=$userId)"
}
