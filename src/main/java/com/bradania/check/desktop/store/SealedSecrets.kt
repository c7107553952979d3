package com.bradania.check.desktop.store

/**
 * The small strings the desktop build keeps in the platform's secret store
 */
interface SealedSecrets {
    /** The stored string, or null if none */
    fun string(name: String): String?

    fun write(
        name: String,
        value: String,
    )

    fun delete(name: String)

    /**
     * Each member forwards to the matching function as is, with no caching, and anything they
     * throw propagates.
     */
    companion object {
        /** Builds a [SealedSecrets] from plain functions */
        fun of(
            read: (String) -> String?,
            write: (String, String) -> Unit,
            delete: (String) -> Unit,
        ): SealedSecrets =
            object : SealedSecrets {
                override fun string(name: String): String? = read.invoke(name)

                override fun write(
                    name: String,
                    value: String,
                ) = write.invoke(name, value)

                override fun delete(name: String) = delete.invoke(name)
            }
    }
}
