// Stand-in for the maker's com.bradania.family library, which cannot be had: only the members Bradania Check calls.
package com.bradania.family

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * One paper in one edition's library: `edition:library:item`, e.g. `zotero:1:ABCD2345`. Two refs are equal when
 * all three parts are; [toString] gives the same text [parse] reads, and the JSON form is that text.
 */
@Serializable(with = PaperRef.Text::class)
data class PaperRef(val edition: String, val library: String, val item: String) {

    override fun toString(): String = "$edition:$library:$item"

    companion object {
        /** The ref written as [text], or null when it is not one: an edition name, a library and an item. */
        fun parse(text: String): PaperRef? {
            val parts = text.trim().split(':', limit = 3)
            if (parts.size != 3 || parts.any { it.isEmpty() || it.any(Char::isISOControl) }) return null
            if (parts[0].length > 32 || !parts[0].all { it in 'a'..'z' || it in '0'..'9' }) return null
            return PaperRef(parts[0], parts[1], parts[2])
        }
    }

    internal object Text : KSerializer<PaperRef> {
        override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("com.bradania.family.PaperRef", PrimitiveKind.STRING)
        override fun serialize(encoder: Encoder, value: PaperRef) = encoder.encodeString(value.toString())
        override fun deserialize(decoder: Decoder): PaperRef =
            decoder.decodeString().let { parse(it) ?: throw SerializationException("not a paper ref: $it") }
    }
}
