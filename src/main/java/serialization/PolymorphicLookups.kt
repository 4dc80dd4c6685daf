/*
 * Wraps a polymorphic serializer's subtype lookups so that a missing registration fails with an error
 * naming the subtype and base class instead of returning null.
 */
package serialization

import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.AbstractPolymorphicSerializer
import serialcore.throwSubtypeNotRegistered

internal object PolymorphicLookups {
    /**
     * name may be null and is passed unchanged to both the lookup and the error.
     */
    fun findPolymorphicDecoderOrThrow(serializer: AbstractPolymorphicSerializer<Any>, decoder: CompositeDecoder, name: String?): DeserializationStrategy<Any?> {
        return serializer.findPolymorphicSerializerOrNull(decoder, name) ?: throwSubtypeNotRegistered(name, serializer.baseClass)
    }

    fun findPolymorphicEncoderOrThrow(serializer: AbstractPolymorphicSerializer<Any>, encoder: Encoder, value: Any): SerializationStrategy<Any> {
        return serializer.findPolymorphicSerializerOrNull(encoder, value) ?: throwSubtypeNotRegistered(value::class, serializer.baseClass)
    }
}
