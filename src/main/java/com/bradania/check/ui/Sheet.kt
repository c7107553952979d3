package com.bradania.check.ui

/** Screen-level sheets. */
sealed interface Sheet {
    data object Settings : Sheet
    data object Licenses : Sheet
    /**
     * Fully qualified because the Licenses object in this interface would shadow the outer type.
     */
    data class License(val component: com.bradania.check.ui.Licenses.Component) : Sheet
    data class Paywall(val context: String) : Sheet
    data object FamilyCode : Sheet
    data object EmailSignIn : Sheet
    data object OwnKeyConsent : Sheet
    /** The paper search for the entry at [index]. */
    data class PaperSearch(val index: Int) : Sheet
}
