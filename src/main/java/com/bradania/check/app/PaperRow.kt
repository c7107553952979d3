/*
 * One paper's key, optional title and read outcome, with an optional link.
 */
package com.bradania.check.app

data class PaperRow(
    val key: String,
    val title: String?,
    val status: Status,
    val bradaniaLink: String? = null,
) {
    enum class Status { READ, NO_PDF, UNREADABLE, NOT_IN_BIBLIOGRAPHY }
}
