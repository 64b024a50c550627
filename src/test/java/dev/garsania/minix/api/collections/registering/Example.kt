/*
 * Demonstrates a fixed registering map end to end: three keyed loaders, one of which throws, are
 * registered singly and in bulk, looked up, then unregistered, with each result printed.
 */
package dev.garsania.minix.api.collections.registering

import dev.garsania.minix.api.lifecycles.Loadable
import kotlinx.coroutines.runBlocking

/**
 * Builds a registering map, registers, looks up and unregisters its values.
 */
public fun main(): Unit = runBlocking {
    val map = FixedRegisteringMap(
        mapOf(
            "square" to Loadable { 7 * 7 },
            "cube" to Loadable { 3 * 3 * 3 },
            "broken" to Loadable<Int> { error("no value") },
        )
    )
    println("keys: ${map.keys}, size: ${map.size}")
    println("register square: ${map.register("square")}")
    // As the tests expect, a second register of a held key fails instead of reloading.
    println("register square again: ${map.register("square")}")
    println("register broken: ${map.register("broken")}")
    map.tryRegisterAll()
    println("cube: ${map["cube"]}, registered: ${map.registered}")
    println("unregister cube: ${map.unregister("cube")}, getRegistered cube: ${map.getRegistered("cube")}")
    map.unregisterAll()
    println("after unregisterAll, registered: ${map.registered}")
}
