package com.bradania.check.app

/** What leaves the device, as the privacy lines tell it. */
object OwnKeyPrivacy {
    enum class State(val id: String) {
        /** No own key is offered: everything stays on the device. */
        LOCAL("local"),
        /** An own key is offered but not in use. */
        KEY_OFF("key_off"),
        /** Sentences and paper passages go to the user's provider. */
        KEY_ON("key_on"),
    }

    fun state(offered: Boolean, enabled: Boolean): State = when {
        !offered -> State.LOCAL
        enabled -> State.KEY_ON
        else -> State.KEY_OFF
    }

    /** Text key of the line about the manuscript. */
    fun manuscriptLineKey(state: State): String = "privacy.manuscript.${state.id}"

    /** Text key of the line about the papers. */
    fun papersLineKey(state: State): String = "privacy.papers.${state.id}"
}
