/*
 * Finds the serializers that the serialization compiler plugin generated (on a class's companion, or on an
 * object itself), and ReflectiveSerializer for data classes that have none.
 */
package serialization

import kotlin.reflect.KClass
import kotlin.reflect.KClassifier
import kotlin.reflect.KProperty1
import kotlin.reflect.KType
import kotlin.reflect.full.companionObjectInstance
import kotlin.reflect.full.memberProperties
import kotlin.reflect.full.primaryConstructor
import kotlin.reflect.jvm.isAccessible
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.ArraySerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.encoding.decodeStructure
import kotlinx.serialization.encoding.encodeStructure
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.serializer
import kotlinx.serialization.serializerOrNull

/** The plugin's serializer getter: `serializer()` on the companion (or the object), one parameter per type argument. */
private fun KClass<*>.generatedSerializer(args: List<KSerializer<*>>): KSerializer<*>? {
    val holder = companionObjectInstance ?: objectInstance ?: return null
    val getter = holder.javaClass.methods.firstOrNull { method ->
        method.name == "serializer" && method.parameterTypes.size == args.size && method.parameterTypes.all { it == KSerializer::class.java }
    } ?: return null
    return getter.invoke(holder, *args.toTypedArray()) as? KSerializer<*>
}

internal fun KClass<*>.compiledSerializerOrNull(): KSerializer<*>? = generatedSerializer(emptyList())

/** Arrays get the library's array serializer for the element class that [elementClassifierIfArray] names. */
@Suppress("UNCHECKED_CAST")
internal fun KClass<*>.compiledParametrizedSerializerOrNull(
    args: List<KSerializer<Any?>>,
    elementClassifierIfArray: () -> KClassifier?,
): KSerializer<*>? =
    if (java.isArray) ArraySerializer(elementClassifierIfArray() as KClass<Any>, args[0]) else generatedSerializer(args)

/**
 * The serializers of [types]; with [approximateSerializers] a type without one makes the answer null, else
 * its lookup fails.
 */
@Suppress("UNCHECKED_CAST")
internal fun SerializersModule.typeArgumentSerializers(types: List<KType>, approximateSerializers: Boolean): List<KSerializer<Any?>>? =
    if (approximateSerializers) types.map { serializerOrNull(it) as KSerializer<Any?>? ?: return null }
    else types.map { serializer(it) }

/**
 * Writes a data class as a structure of its primary constructor's properties and reads it back through
 * that constructor; a property without a default must be present.
 */
internal class ReflectiveSerializer(private val kClass: KClass<*>) : KSerializer<Any> {
    private val constructor = kClass.primaryConstructor!!
    private val properties = kClass.memberProperties.associateBy { it.name }
    private val elements = constructor.parameters.map { parameter ->
        Triple(parameter, (properties.getValue(parameter.name!!) as KProperty1<Any, Any?>).apply { isAccessible = true }, serializer(parameter.type))
    }

    override val descriptor: SerialDescriptor = buildClassSerialDescriptor(kClass.qualifiedName!!) {
        elements.forEach { (parameter, _, serializer) -> element(parameter.name!!, serializer.descriptor, isOptional = parameter.isOptional) }
    }

    override fun serialize(encoder: Encoder, value: Any) = encoder.encodeStructure(descriptor) {
        elements.forEachIndexed { index, (_, property, serializer) -> encodeSerializableElement(descriptor, index, serializer, property.get(value)) }
    }

    override fun deserialize(decoder: Decoder): Any = decoder.decodeStructure(descriptor) {
        val values = HashMap<Int, Any?>()
        while (true) {
            val index = decodeElementIndex(descriptor)
            if (index == CompositeDecoder.DECODE_DONE) break
            values[index] = decodeSerializableElement(descriptor, index, elements[index].third)
        }
        val missing = elements.indices.filter { it !in values && !elements[it].first.isOptional }
        if (missing.isNotEmpty()) {
            throw SerializationException("Fields ${missing.map { elements[it].first.name }} are required for type '${kClass.qualifiedName}'")
        }
        constructor.callBy(values.mapKeys { elements[it.key].first })
    }
}
