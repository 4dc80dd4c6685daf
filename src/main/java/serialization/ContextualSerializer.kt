/*
 * Defers the choice of serializer for a class until encode or decode time. It looks the serializer
 * up in the encoder's or decoder's SerializersModule and falls back to a fixed serializer when the
 * module has none.
 */
package serialization

import kotlin.reflect.KClass
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.SerialKind
import kotlinx.serialization.descriptors.buildSerialDescriptor
import kotlinx.serialization.descriptors.withContext
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.modules.SerializersModule
import serialcore.throwSerializerNotRegistered

class ContextualSerializer(
    private val serializableClass: KClass<Any>,
    private val fallbackSerializer: KSerializer<Any>?,
    typeArgumentsSerializers: Array<KSerializer<*>>,
) : KSerializer<Any> {
    /**
     * Held as a List because getContextual takes the type argument serializers in that form.
     */
    private val typeArgumentSerializers = typeArgumentsSerializers.asList()

    // The descriptor copies the fallback serializer's annotations, if there is one
    override val descriptor: SerialDescriptor = buildSerialDescriptor("kotlinx.serialization.ContextualSerializer", SerialKind.CONTEXTUAL) {
        annotations = fallbackSerializer?.descriptor?.annotations ?: emptyList()
    }.withContext(serializableClass)

    /**
     * A module registration wins over the fallback; with neither, throwSerializerNotRegistered
     * ends the lookup.
     */
    fun findSerializer(module: SerializersModule): KSerializer<Any> {
        return module.getContextual(serializableClass, typeArgumentSerializers)
            ?: fallbackSerializer
            ?: throwSerializerNotRegistered(serializableClass)
    }

    /**
     * The lookup runs on every call, so one instance can resolve differently under different
     * modules.
     */
    override fun deserialize(decoder: Decoder): Any =
        decoder.decodeSerializableValue(findSerializer(decoder.serializersModule))

    override fun serialize(encoder: Encoder, value: Any) =
        encoder.encodeSerializableValue(findSerializer(encoder.serializersModule), value)
}
