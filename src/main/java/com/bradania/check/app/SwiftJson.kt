/*
 * Turns a JsonObject into one fixed text. pretty starts write at depth zero, and write recurses
 * into each child one level deeper. Objects, with their keys sorted, and arrays go to block, which
 * lays out brackets, commas and indentation; strings are escaped through quoted. Numbers and
 * booleans are written as their raw content.
 */
package com.bradania.check.app

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * JSON text laid out the way the other editions write it (pretty-printed, keys sorted, two-space
 * indent, `"key" : value`, slashes not escaped), so the same document always gives the same text.
 */
object SwiftJson {
    fun pretty(json: JsonObject): String = StringBuilder().also { write(it, json, 0) }.toString()

    private fun write(out: StringBuilder, e: JsonElement, depth: Int) {
        when (e) {
            is JsonObject -> block(out, '{', '}', e.keys.sorted(), depth) { key ->
                out.append(quoted(key)).append(" : ")
                // getValue cannot miss here, because each key comes from the object's own key set.
                write(out, e.getValue(key), depth + 1)
            }
            is JsonArray -> block(out, '[', ']', e, depth) { write(out, it, depth + 1) }
            JsonNull -> out.append("null")
            is JsonPrimitive -> out.append(if (e.isString) quoted(e.content) else e.content)
        }
    }

    private fun <T> block(out: StringBuilder, open: Char, close: Char, items: List<T>, depth: Int, item: (T) -> Unit) {
        // An empty object or array stays on one line, as {} or [].
        if (items.isEmpty()) { out.append(open).append(close); return }
        out.append(open).append('\n')
        items.forEachIndexed { i, it ->
            out.append("  ".repeat(depth + 1))
            item(it)
            // Every item gets its own line, and all but the last take a comma. For example, two
            // items at depth 0 give the opening bracket, two lines indented by two spaces, and the
            // closing bracket without indent.
            if (i < items.size - 1) out.append(',')
            out.append('\n')
        }
        out.append("  ".repeat(depth)).append(close)
    }

    private fun quoted(s: String): String = buildString {
        append('"')
        // Other control characters become a backslash, u and four hex digits, so code 1 gives
        // u0001 after the backslash. The slash passes through unescaped.
        for (c in s) when (c) {
            '"' -> append("\\\"")
            '\\' -> append("\\\\")
            '\n' -> append("\\n")
            '\r' -> append("\\r")
            '\t' -> append("\\t")
            '\b' -> append("\\b")
            '\u000C' -> append("\\f")
            else -> if (c < ' ') append("\\u%04x".format(c.code)) else append(c)
        }
        append('"')
    }
}
