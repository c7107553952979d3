package com.bradania.check.ownkey.desktop

/** Seals a value for a file vault so that it does not appear in it as
 *  readable text, and opens it again. */
internal interface Sealer {
    /**
     * Whatever open throws is treated by SealedFile as an unreadable value.
     */
    fun seal(plain: ByteArray): ByteArray
    fun open(sealed: ByteArray): ByteArray
}
