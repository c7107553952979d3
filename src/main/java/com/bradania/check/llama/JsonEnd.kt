/*
 * Reports, over successive byte chunks, when the first JSON object's closing brace arrives, by
 * counting brace depth outside strings.
 */
package com.bradania.check.llama

class JsonEnd {
    private var depth = 0
    private var started = false
    private var inString = false
    private var escaped = false
    fun feed(bytes: ByteArray): Boolean {
        for (b in bytes) {
            val c = b.toInt() and 0xff
            when {
                inString && escaped -> escaped = false
                inString && c == 92 -> escaped = true
                inString && c == 34 -> inString = false
                inString -> Unit
                // Quotes before the first brace don't open strings, so leading text is skipped.
                c == 34 && started -> inString = true
                c == 123 -> {
                    depth++
                    started = true
                }

                c == 125 && started -> {
                    // Any bytes after the closing brace in this chunk are not examined.
                    depth--
                    if (depth == 0) return true
                }
            }
        }
        return false
    }
}
