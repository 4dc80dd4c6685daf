/*
 * Resolves and caches serializers for classes, with or without type arguments and nullability.
 * Each lookup picks one of four caches, whose factories try a compiled serializer first and, for
 * plain classes, a ReflectiveSerializer next.
 */
package serialization

import kotlin.reflect.KClass
import kotlin.reflect.KType
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.modules.EmptySerializersModule
import serialcore.createCache
import serialcore.createParametrizedCache
import serialcore.isSerializable

// region Default factories
// Lookups are cached per class (and per type arguments for parametrized classes)
private val serializerFactory = createCache { serializerForClass(it) }
private val nullableSerializerFactory = createCache { nullableSerializerForClass(it) }
private val parametrizedSerializerFactory = createParametrizedCache { clazz, types -> parametrizedSerializer(clazz, types) }
private val nullableParametrizedSerializerFactory = createParametrizedCache { clazz, types -> nullableParametrizedSerializer(clazz, types) }

/**
 * Returns the compiled serializer for [kClass]; otherwise a [ReflectiveSerializer] if [kClass] qualifies for one, else null.
 */
internal fun serializerForClass(kClass: KClass<*>): KSerializer<*>? {
    kClass.compiledSerializerOrNull()?.let { return it }

    // Reached only when no compiled serializer exists, and classes that fail isSerializable get
    // null.
    if (kClass.isSerializable()) {
        return ReflectiveSerializer(kClass)
    }
    return null
}

/**
 * Wraps the plain result in nullable, so a class with no serializer stays null here too.
 */
@Suppress("UNCHECKED_CAST")
internal fun nullableSerializerForClass(kClass: KClass<*>): KSerializer<*>? = (serializerForClass(kClass) as KSerializer<Any>?)?.nullable

/**
 * For example, serializerFor(String::class, true) reads the nullable cache, which builds its entry
 * through nullableSerializerForClass.
 */
internal fun serializerFor(clazz: KClass<*>, nullable: Boolean): KSerializer<*>? = if (!nullable) serializerFactory.get(clazz) else nullableSerializerFactory.get(clazz)
internal fun parametrizedSerializerFor(clazz: KClass<*>, types: List<KType>, nullable: Boolean) = if (!nullable) parametrizedSerializerFactory.get(clazz, types) else nullableParametrizedSerializerFactory.get(clazz, types)

internal fun parametrizedSerializer(clazz: KClass<*>, types: List<KType>): KSerializer<*>? {
    // An empty module resolves the type arguments without contextual registrations, and the !!
    // throws if that resolution yields null.
    val args = EmptySerializersModule().typeArgumentSerializers(types, approximateSerializers = true)!!
    // The lambda supplies the first type argument's classifier, which needs types to be non-empty
    // whenever it is invoked.
    return clazz.compiledParametrizedSerializerOrNull(args) { types[0].classifier }
}

@Suppress("UNCHECKED_CAST")
internal fun nullableParametrizedSerializer(clazz: KClass<*>, types: List<KType>): KSerializer<*>? {
    // This is the same lookup as parametrizedSerializer, and the result is made nullable when a
    // serializer is found.
    val args = EmptySerializersModule().typeArgumentSerializers(types, approximateSerializers = true)!!
    val serializer = clazz.compiledParametrizedSerializerOrNull(args) { types[0].classifier }
    return (serializer as KSerializer<Any>?)?.nullable
}
// endregion
