package com.bradania.check.app

/**
 * Raised when the bytes handed over cannot become a manuscript.
 *
 * Carries a kind instead of a message so the catch site decides how to show it,
 * using the kind's message key.
 */
class ManuscriptLoadFailure(val kind: Kind) : Exception(kind.name) {
    /**
     * The enum name doubles as the exception message; messageKey is for display.
     */
    enum class Kind(val messageKey: String) {
        UNREADABLE("open.error.unreadable"),
        PDF_ENCRYPTED("open.error.pdf_encrypted"),
        PDF_NO_TEXT("open.error.pdf_no_text"),
    }
}
