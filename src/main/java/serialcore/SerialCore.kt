/*
 * The lookup pieces that serialization/ builds on: the errors of a failed lookup, per-class caches of
 * serializers, and which classes qualify for a ReflectiveSerializer.
 */
package serialcore

import java.util.concurrent.ConcurrentHashMap
import kotlin.reflect.KClass
import kotlin.reflect.KType
import kotlin.reflect.full.memberProperties
import kotlin.reflect.full.primaryConstructor
import kotlinx.serialization.SerializationException
import kotlinx.serialization.KSerializer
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
