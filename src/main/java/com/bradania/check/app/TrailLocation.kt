package com.bradania.check.app

/**
 * A place the trail can be stored.
 */
interface TrailLocation {
    val id: String

    fun read(): String?
    fun exists(): Boolean

    /** `true` when the text was stored. */
    fun write(text: String): Boolean

    /**
     * Unlike write, this returns no result, so callers cannot tell whether removal succeeded.
     */
    fun delete()
}
