package com.bradania.check.app

/**
 * Takes what could name the user out of crash text: the user's folder in paths (home folders on
 * Linux, macOS and Windows) and e-mail addresses.
 */
object CrashScrubber {
    private val HOME = Regex("""(/home/|/Users/|[A-Za-z]:\\Users\\|\\\\Users\\\\)[^/\\\s"']+""")
    private val EMAIL = Regex("""[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\.[A-Za-z]{2,}""")

    fun scrub(text: String): String =
        EMAIL.replace(HOME.replace(text) { "${it.groupValues[1]}<user>" }, "<email>")
}
