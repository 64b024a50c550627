/*
 * Checks a fixed registering map over three loaders, one of which throws: single and bulk
 * registration, lookups that register on access, read-only map views and membership, and
 * unregistering followed by registering again.
 */
package dev.garsania.minix.api.collections.registering

import dev.garsania.minix.api.lifecycles.Loadable
import kotlinx.coroutines.runBlocking
import java.util.Optional
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class RegisteringMapTest {

    /**
     * Counts runs of the "one" and "two" loaders, so bulk registration can be shown to run each
     * only once.
     */
    private var calls = 0
    /**
     * Held in a field so containsValue can be checked against this holder as well as its value.
     */
    private val one = Loadable { calls++; 1 }
    private val map = FixedRegisteringMap(mapOf("one" to one, "two" to Loadable { calls++; 2 }, "bad" to Loadable<Int> { error("bad") }))

    @Test
    fun register() {
        assertEquals(1, map.register("one").getOrThrow())
        assertTrue(map.register("one").isFailure)
        assertTrue(map.register("none").isFailure)
        assertEquals("bad", map.register("bad").exceptionOrNull()?.message)
    }

    @Test
    fun tryRegisterAll() = runBlocking {
        map.tryRegisterAll()
        map.tryRegisterAll()
        // Two rather than four: the second bulk call reruns no loader whose value is already held.
        assertEquals(2, calls)
        assertEquals(setOf(1, 2), map.registered)
    }

    @Test
    fun lookUps() {
        assertEquals(Optional.empty(), map.getRegistered("one"))
        assertEquals(setOf(), map.values)
        // Indexing is expected to load and register "one", which the later getRegistered and
        // values checks rely on.
        assertEquals(1, map["one"])
        assertEquals(2, map.getLoaded("two"))
        assertEquals(Optional.of(1), map.getRegistered("one"))
        assertEquals(setOf(1, 2), map.values)
        assertEquals(mapOf("one" to 1, "two" to 2), map.entries.associate { it.key to it.value })
        // Size counts "bad" too.
        assertEquals(3, map.size)
        assertEquals(setOf("one", "two", "bad"), map.keys)
        assertFailsWith<UnsupportedOperationException> { map.entries.first().setValue(3) }
        assertTrue(map.containsValue(2) && map.containsValue(one) && map.containsKey("bad"))
        assertFalse(map.containsValue(3) || map.containsValue(Loadable { 1 }) || map.containsKey("none"))
    }

    @Test
    fun unregister() = runBlocking {
        map.register("one")
        assertTrue(map.unregister("one"))
        assertFalse(map.unregister("one") || map.unregister("two") || map.unregister("none"))
        assertEquals(Optional.empty(), map.getRegistered("one"))
        assertEquals(1, map.register("one").getOrThrow())
    }

    @Test
    fun unregisterAll() = runBlocking {
        map.tryRegisterAll()
        map.unregisterAll()
        assertEquals(setOf(), map.registered)
    }
}
