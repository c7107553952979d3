package com.bradania.check.ownkey.desktop

import java.util.concurrent.TimeUnit

/**
 * The actual `Process` call, behind one function. Input goes in over the process's
 * standard input.
 */
fun interface Commands {
    /** Exit code and what was written. -1 if it could not run or did not finish. */
    fun run(command: List<String>, input: String?): Pair<Int, String>

    companion object {

        /**
         * Standard error is discarded; a process still running ten seconds after its
         * output ends is killed.
         */
        val SYSTEM: Commands = Commands { command, input ->
            runCatching {
                val process = ProcessBuilder(command)
                    .redirectError(ProcessBuilder.Redirect.DISCARD)
                    .start()

                // Standard input is closed even without input, so a command reading it sees end of
                // stream.
                process.outputStream.use { out ->
                    if (input != null) out.write(input.toByteArray())
                }
                // This blocks until the process closes its output; the ten-second wait starts only
                // after that.
                val produced = process.inputStream.bufferedReader().readText()
                val finished = process.waitFor(10, TimeUnit.SECONDS)
                if (!finished) {
                    process.destroyForcibly()
                    -1 to ""
                } else {
                    process.exitValue() to produced
                }
            }.getOrDefault(-1 to "")
        }
    }
}
