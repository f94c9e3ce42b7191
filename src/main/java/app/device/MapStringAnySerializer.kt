/*
 * Carries a string-keyed map as one JSON text: serialize writes it with JSONObject and deserialize
 * parses it back with JsonString.parseMap.
 */
package app.device

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import org.json.JSONObject

object MapStringAnySerializer : KSerializer<Map<String, Any?>> {
    /**
     * A primitive string kind, so any format stores the whole map as one string value.
     */
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor(MapStringAnySerializer::class.java.name, PrimitiveKind.STRING)

    override fun deserialize(decoder: Decoder): Map<String, Any?> = JsonString(decoder.decodeString()).parseMap()

    override fun serialize(encoder: Encoder, value: Map<String, Any?>) {
        encoder.encodeString(JSONObject(value).toString())
    }
}
