/*
 * The lookup pieces that serialization/ builds on: the errors of a failed lookup, per-class caches of
 * serializers, the polymorphic lookups of one base class, and which classes qualify for a ReflectiveSerializer.
 */
package serialcore

import java.util.concurrent.ConcurrentHashMap
import kotlin.reflect.KClass
import kotlin.reflect.KType
import kotlin.reflect.full.memberProperties
import kotlin.reflect.full.primaryConstructor
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.SerializationException
import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.KSerializer
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.AbstractPolymorphicSerializer
import kotlinx.serialization.serializerOrNull

fun throwSerializerNotRegistered(kClass: KClass<*>): Nothing =
    throw SerializationException("Serializer for class '${kClass.simpleName}' is not found: mark it @Serializable or register it in the SerializersModule")

fun throwSubtypeNotRegistered(subClassName: String?, baseClass: KClass<*>): Nothing =
    throw SerializationException(
        if (subClassName == null) "Class discriminator was missing and no default serializers were registered in the polymorphic scope of '${baseClass.simpleName}'"
        else "Serializer for subclass '$subClassName' is not found in the polymorphic scope of '${baseClass.simpleName}'"
    )

fun throwSubtypeNotRegistered(subClass: KClass<*>, baseClass: KClass<*>): Nothing =
    throwSubtypeNotRegistered(subClass.simpleName ?: subClass.toString(), baseClass)

/** The subtypes of one base class that a module can decode (by serial name) and encode (by value). */
interface PolymorphicModule {
    val baseClass: KClass<*>
    fun findDecoder(decoder: CompositeDecoder, name: String?): DeserializationStrategy<Any?>?
    fun findEncoder(encoder: Encoder, value: Any): SerializationStrategy<Any>?
}

/** The subtypes that a polymorphic or sealed serializer finds in the decoder's or encoder's module. */
class PolymorphicSerializerModule(private val serializer: AbstractPolymorphicSerializer<Any>) : PolymorphicModule {
    override val baseClass: KClass<*> get() = serializer.baseClass
    override fun findDecoder(decoder: CompositeDecoder, name: String?) = serializer.findPolymorphicSerializerOrNull(decoder, name)
    override fun findEncoder(encoder: Encoder, value: Any) = serializer.findPolymorphicSerializerOrNull(encoder, value)
}

interface SerializerCache {
    fun get(key: KClass<*>): KSerializer<*>?
}

interface ParametrizedSerializerCache {
    fun get(key: KClass<*>, types: List<KType>): KSerializer<*>?
}

/** Holds a factory's answer, so that a class without a serializer is remembered too. */
private class CacheEntry(val serializer: KSerializer<*>?)

/** Runs [factory] once per class, safe across threads. */
fun createCache(factory: (KClass<*>) -> KSerializer<*>?): SerializerCache = object : SerializerCache {
    private val entries = ConcurrentHashMap<KClass<*>, CacheEntry>()
    override fun get(key: KClass<*>) = entries.computeIfAbsent(key) { CacheEntry(factory(it)) }.serializer
}

/** Runs [factory] once per class and list of type arguments, safe across threads. */
fun createParametrizedCache(factory: (KClass<*>, List<KType>) -> KSerializer<*>?): ParametrizedSerializerCache =
    object : ParametrizedSerializerCache {
        private val entries = ConcurrentHashMap<Pair<KClass<*>, List<KType>>, CacheEntry>()
        override fun get(key: KClass<*>, types: List<KType>) =
            entries.computeIfAbsent(key to types) { CacheEntry(factory(key, types)) }.serializer
    }

/**
 * A class qualifies for a ReflectiveSerializer when it is a data class whose primary constructor parameters
 * are all properties of types that kotlinx-serialization itself can serialize.
 */
fun KClass<*>.isSerializable(): Boolean {
    if (!isData) return false
    val properties = memberProperties.associateBy { it.name }
    return primaryConstructor!!.parameters.all { properties.containsKey(it.name) && runCatching { serializerOrNull(it.type) }.getOrNull() != null }
}
