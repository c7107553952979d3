/*
 * Keeps values in the desktop keyring by running secret-tool through Commands, each entry found by
 * the service attribute and the name as account. Names that DesktopSecrets.plain rejects are
 * neither read nor written, and every store or removal is confirmed by reading the entry back.
 */
package com.bradania.check.ownkey.desktop

/** Stores a key in the desktop keyring in the row for Bradania Check (`libsecret`). */
internal class SecretTool(
    private val commands: Commands,
    private val tool: String = "secret-tool",
) : Vault {

    private fun attributes(name: String) = listOf(
        "service", DesktopSecrets.SERVICE,
        "account", name,
    )

    override fun read(name: String): String? {
        if (!DesktopSecrets.plain(name)) return null
        val (exit, out) = commands.run(listOf(tool, "lookup") + attributes(name), null)
        val value = out.trimEnd('\n')
        // A nonzero exit or empty output both read as missing.
        return value.ifEmpty { null }.takeIf { exit == 0 && !it.isNullOrEmpty() }
    }

    override fun write(name: String, value: String?): Boolean {
        if (!DesktopSecrets.plain(name)) return false
        if (value == null) {
            commands.run(listOf(tool, "clear") + attributes(name), null)
            // The exit code of clear is ignored; only the follow-up lookup decides success.
            return read(name) == null
        }
        val label = "--label=Bradania Check: $name"
        val (exit, _) = commands.run(listOf(tool, "store", label) + attributes(name), value)
        // A value ending in a newline, such as "abc\n", reads back as "abc" and so reports false.
        return exit == 0 && read(name) == value
    }
}
