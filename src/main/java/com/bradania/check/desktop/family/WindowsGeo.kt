package com.bradania.check.desktop.family

import java.lang.foreign.Arena
import java.lang.foreign.FunctionDescriptor
import java.lang.foreign.Linker
import java.lang.foreign.SymbolLookup
import java.lang.foreign.ValueLayout

/**
 * The user's region name from **GetUserDefaultGeoName** in kernel32, called directly
 * through `java.lang.foreign`. Null if the call fails or yields nothing.
 */
internal object WindowsGeo {
    /**
     * Any failure, including kernel32 or the symbol not being found, ends in null rather than an
     * exception.
     */
    fun userGeoName(): String? = runCatching {
        // Confined: nothing escapes this call
        Arena.ofConfined().use { arena ->
            val lib = SymbolLookup.libraryLookup("kernel32", arena)
            val linker = Linker.nativeLinker()
            val fn = linker.downcallHandle(
                lib.find("GetUserDefaultGeoName").orElseThrow(),
                // int GetUserDefaultGeoName(LPWSTR, int)
                FunctionDescriptor.of(
                    ValueLayout.JAVA_INT,
                    ValueLayout.ADDRESS,
                    ValueLayout.JAVA_INT,
                ),
            )
            // The size is in UTF-16 chars, not bytes, matching the count passed as the second
            // argument.
            val buf = arena.allocate(ValueLayout.JAVA_CHAR, CHARS.toLong())
            val written = fn.invokeWithArguments(buf, CHARS) as Int
            // The returned count includes the terminating NUL; 1 or less means nothing usable
            if (written <= 1) null
            else buildString {
                // Copies written - 1 chars, leaving out the NUL; with written 3 that is indices 0
                // and 1.
                for (i in 0 until written - 1) append(buf.getAtIndex(ValueLayout.JAVA_CHAR, i.toLong()))
            }
        }
    }.getOrNull()

    /**
     * Room for 15 chars plus the terminating NUL.
     */
    private const val CHARS = 16
}
