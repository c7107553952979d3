/*
 * Each state except Asked and NotInLibrary records an edition string, and as data classes those
 * states compare equal only when their editions match.
 */
package com.bradania.check.desktop.family

/**
 * How far a paper's file got on this computer.
 */
sealed interface FamilyPaperState {
    /**
     * Being a data object, this state's toString gives just its name.
     */
    data object Asked : FamilyPaperState
    data class NotOnDevice(val edition: String) : FamilyPaperState
    data class NoPdf(val edition: String) : FamilyPaperState
    data class Unreadable(val edition: String) : FamilyPaperState
    data class Pending(val edition: String) : FamilyPaperState
    data class Received(val edition: String) : FamilyPaperState
    data class TooLarge(val edition: String) : FamilyPaperState
    data object NotInLibrary : FamilyPaperState
}
