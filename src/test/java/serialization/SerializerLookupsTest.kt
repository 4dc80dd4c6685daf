/*
 * Tests for the serializer lookups serializerFor, parametrizedSerializerFor, ContextualSerializer
 * and PolymorphicLookups, run through kotlinx Json. The small model classes at the top each cover
 * one case: a generated serializer, reflective handling of plain data classes, classes that get no
 * serializer, a generic serializable box, a registered polymorphic subtype, and a class that only
 * a hand-written serializer can encode.
 */
package serialization

import kotlin.reflect.typeOf
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.KSerializer
import kotlinx.serialization.PolymorphicSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.SerializationException
import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.encoding.decodeStructure
import kotlinx.serialization.json.Json
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.modules.contextual
import kotlinx.serialization.modules.polymorphic
import kotlinx.serialization.modules.subclass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

@Serializable data class Episode(val show: String, val number: Int)
/**
 * The default for millis lets JSON without that key decode to Position(4).
 */
data class Position(val episode: Int, val millis: Long = 0)
/**
 * Not a data class; serializerFor returns null for it.
 */
class Player(val url: String)
/**
 * Generic; without type arguments serializerFor returns null for it.
 */
data class Holder<T>(val value: T)
/**
 * pin is private, yet the reflective round trip still keeps its value.
 */
data class Badge(private val pin: Int, val name: String)
@Serializable data class Box<T>(val content: T)
interface Shape
@Serializable data class Circle(val radius: Int) : Shape
class Temperature(val celsius: Int)

/**
 * Encodes a Temperature as a bare Int under Int's descriptor, so 21 degrees becomes the JSON text
 * 21.
 */
object TemperatureSerializer : KSerializer<Temperature> {
    override val descriptor = Int.serializer().descriptor
    override fun serialize(encoder: Encoder, value: Temperature) = encoder.encodeInt(value.celsius)
    override fun deserialize(decoder: Decoder) = Temperature(decoder.decodeInt())
}

/**
 * The lookups return serializers of unknown type, so each test casts them to KSerializer<Any>.
 */
@Suppress("UNCHECKED_CAST")
class SerializerLookupsTest {
    @Test
    fun serializerForGivesTheGeneratedOneAReflectiveOneOrNone() {
        // With false the generated serializer itself comes back. With true the same nullable
        // instance is returned on each call, and its descriptor is marked nullable.
        assertSame(Episode.serializer(), serializerFor(Episode::class, false))
        assertSame(serializerFor(Episode::class, true), serializerFor(Episode::class, true))
        assertTrue(serializerFor(Episode::class, true)!!.descriptor.isNullable)

        val reflective = serializerFor(Position::class, false) as KSerializer<Any>
        assertTrue(reflective is ReflectiveSerializer)
        // Encoding writes the fields in declaration order, while decoding accepts any key order.
        // Leaving out millis falls back to its default, but leaving out episode throws.
        assertEquals("""{"episode":3,"millis":90000}""", Json.encodeToString(reflective, Position(3, 90_000)))
        assertEquals(Position(3, 90_000), Json.decodeFromString(reflective, """{"millis":90000,"episode":3}"""))
        assertEquals(Position(4), Json.decodeFromString(reflective, """{"episode":4}"""))
        assertThrows(SerializationException::class.java) { Json.decodeFromString(reflective, """{"millis":1}""") }

        val badge = serializerFor(Badge::class, false) as KSerializer<Any>
        assertEquals(Badge(4711, "night shift"), Json.decodeFromString(badge, Json.encodeToString(badge, Badge(4711, "night shift"))))

        assertNull(serializerFor(Player::class, false))
        assertNull(serializerFor(Holder::class, false))
    }

    @Test
    fun parametrizedSerializerForResolvesTypeArguments() {
        // The single type argument String resolves Box's T, so the content is encoded as a JSON
        // string.
        val box = parametrizedSerializerFor(Box::class, listOf(typeOf<String>()), false) as KSerializer<Any>
        assertEquals("""{"content":"Drama"}""", Json.encodeToString(box, Box("Drama")))
        // The nullable flag lets the array serializer also encode a null value as null.
        val array = parametrizedSerializerFor(Array::class, listOf(typeOf<Int>()), true) as KSerializer<Any?>
        assertEquals("[1,2]", Json.encodeToString(array, arrayOf(1, 2)))
        assertEquals("null", Json.encodeToString(array, null))
    }

    @Test
    fun contextualSerializerUsesTheModuleThenTheFallbackElseFails() {
        val temperature = Temperature::class as kotlin.reflect.KClass<Any>
        val registered = Json { serializersModule = SerializersModule { contextual(TemperatureSerializer) } }
        // No fallback and no type arguments, so only the Json instance's module can supply a
        // serializer.
        val contextual = ContextualSerializer(temperature, null, emptyArray())
        assertEquals("21", registered.encodeToString(contextual, Temperature(21)))
        assertEquals(21, (registered.decodeFromString(contextual, "21") as Temperature).celsius)
        // The serial name wraps the class's simple name, not its full name.
        assertEquals("kotlinx.serialization.ContextualSerializer<Temperature>", contextual.descriptor.serialName)

        val withFallback = ContextualSerializer(temperature, TemperatureSerializer as KSerializer<Any>, emptyArray())
        // Plain Json has no contextual entry, so the fallback serializer is used.
        assertEquals("5", Json.encodeToString(withFallback, Temperature(5)))

        // With neither a module entry nor a fallback, encoding fails with a message that quotes
        // the class name.
        val error = assertThrows(SerializationException::class.java) { Json.encodeToString(contextual, Temperature(1)) }
        assertTrue(error.message!!.contains("'Temperature'"))
    }

    @Test
    fun polymorphicLookupsFindRegisteredSubtypesElseNameThem() {
        // Circle is registered as the only subclass of Shape.
        val json = Json { serializersModule = SerializersModule { polymorphic(Shape::class) { subclass(Circle::class) } } }
        val shapes = PolymorphicSerializer(Shape::class) as PolymorphicSerializer<Any>
        // The lookup runs inside an ad hoc strategy because it needs a live Encoder. The subclass
        // serializer it finds writes only Circle's own fields, with no type key.
        fun encode(value: Any) = json.encodeToString(object : SerializationStrategy<Any> {
            override val descriptor = Circle.serializer().descriptor
            override fun serialize(encoder: Encoder, value: Any) =
                encoder.encodeSerializableValue(PolymorphicLookups.findPolymorphicEncoderOrThrow(shapes, encoder, value), value)
        }, value)
        assertEquals("""{"radius":2}""", encode(Circle(2)))
        // Position is not registered under Shape, so the lookup throws and the message names both
        // the value's class and the base class.
        val unregistered = assertThrows(SerializationException::class.java) { encode(Position(1)) }
        assertTrue(unregistered.message!!.contains("'Position'") && unregistered.message!!.contains("'Shape'"))

        // decodeAs opens a structure over "{}" just to get a CompositeDecoder, then asks for the
        // subclass serializer by serial name and returns that serializer's serialName.
        fun decodeAs(name: String) = json.decodeFromString(object : DeserializationStrategy<Any?> {
            override val descriptor: SerialDescriptor = buildClassSerialDescriptor("Holder")
            override fun deserialize(decoder: Decoder) = decoder.decodeStructure(descriptor) {
                PolymorphicLookups.findPolymorphicDecoderOrThrow(shapes, this, name).descriptor.serialName
            }
        }, "{}")
        // Circle's default serial name is its package-qualified class name, serialization.Circle.
        assertEquals(Circle.serializer().descriptor.serialName, decodeAs("serialization.Circle"))
        // A name with no registered subclass throws, and the message quotes both that name and
        // Shape.
        val missing = assertThrows(SerializationException::class.java) { decodeAs("Square") }
        assertTrue(missing.message!!.contains("'Square'") && missing.message!!.contains("'Shape'"))
    }
}
