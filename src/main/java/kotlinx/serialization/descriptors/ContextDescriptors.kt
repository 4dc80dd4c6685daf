/*
 * The library keeps its withContext internal; this public one wraps a descriptor with the class that it
 * was made for, under a file name of its own.
 */
@file:JvmName("ContextDescriptors")
@file:OptIn(kotlinx.serialization.SealedSerializationApi::class)

package kotlinx.serialization.descriptors

import kotlin.reflect.KClass

/** [this] descriptor, named after the class that a contextual serializer resolves at run time. */
fun SerialDescriptor.withContext(context: KClass<*>): SerialDescriptor = ClassContextDescriptor(this, context)

private class ClassContextDescriptor(private val original: SerialDescriptor, val kClass: KClass<*>) : SerialDescriptor by original {
    override val serialName = "${original.serialName}<${kClass.simpleName}>"
    override fun equals(other: Any?) = other is ClassContextDescriptor && original == other.original && kClass == other.kClass
    override fun hashCode() = 31 * kClass.hashCode() + serialName.hashCode()
    override fun toString() = "ContextDescriptor(kClass: $kClass, original: $original)"
}
