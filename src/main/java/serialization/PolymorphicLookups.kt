/*
 * Wraps a PolymorphicModule's subtype lookups so that a missing registration fails with an error
 * naming the subtype and base class instead of returning null.
 */
package serialization

import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Encoder
import serialcore.PolymorphicModule
import serialcore.throwSubtypeNotRegistered

internal object PolymorphicLookups {
    /**
     * name may be null and is passed unchanged to both the lookup and the error.
     */
    fun findPolymorphicDecoderOrThrow(module: PolymorphicModule, decoder: CompositeDecoder, name: String?): DeserializationStrategy<Any?> {
        return module.findDecoder(decoder, name) ?: throwSubtypeNotRegistered(name, module.baseClass)
    }

    fun findPolymorphicEncoderOrThrow(module: PolymorphicModule, encoder: Encoder, value: Any): SerializationStrategy<Any> {
        return module.findEncoder(encoder, value) ?: throwSubtypeNotRegistered(value::class, module.baseClass)
    }
}
