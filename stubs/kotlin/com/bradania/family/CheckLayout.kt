// Stand-in for the maker's com.bradania.family library, which cannot be had: only the members Bradania Check calls.
package com.bradania.family

import java.time.Duration

/** Where the text exchange's files sit, relative to Check's own subfolder of the family folder. */
object CheckLayout {
    /** How long a request waits for its answers before it may be cleared. */
    val REQUEST_LIFETIME: Duration = Duration.ofDays(7)

    /** The folder an [edition] writes its answers and paper texts into. */
    fun editionFolder(edition: String): String = "text/editions/$edition"

    /** The file of the request [id]. */
    fun request(id: String): String = "text/requests/$id.json"

    /** The file of [edition]'s answer to the request [requestId]. */
    fun answer(edition: String, requestId: String): String = "${editionFolder(edition)}/answers/$requestId.json"
}
