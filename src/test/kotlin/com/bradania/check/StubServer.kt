package com.bradania.check

import java.io.File

/**
 * Starts the local stand-in server of stubs/server on a free port for the tests of one class; close() ends it.
 * [env] is added to the server's environment (e.g. BRADANIA_STUB_MAILBOX for the account stand-in's sign-in codes).
 */
class StubServer(env: Map<String, String> = emptyMap()) : AutoCloseable {
    private val process: Process = ProcessBuilder("python3", File("stubs/server/server.py").absolutePath, "--port", "0")
        .redirectError(ProcessBuilder.Redirect.INHERIT)
        .apply { environment().putAll(env) }
        .start()

    val port: Int = process.inputStream.bufferedReader().readLine()?.removePrefix("port ")?.trim()?.toInt()
        ?: error("the stub server did not start")

    val url: String = "http://127.0.0.1:$port"

    override fun close() {
        process.destroy()
    }
}
