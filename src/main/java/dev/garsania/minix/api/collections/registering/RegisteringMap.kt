package dev.garsania.minix.api.collections.registering

import dev.garsania.minix.api.lifecycles.Loadable
import kotlinx.collections.immutable.ImmutableSet
import kotlinx.collections.immutable.toImmutableSet
import org.apiguardian.api.API
import java.util.Optional

/**
 * A map of descriptors and their registered counterparts.
 */
@API(status = API.Status.MAINTAINED, since = "5.0.0")
public sealed class RegisteringMap<K : Any, V : Any> {

    protected abstract val internalMap: Map<K, Loadable<V>>
    /**
     * Only holders whose get() succeeds are listed, so this can hold fewer items than size and
     * keys report.
     */
    public val entries: ImmutableSet<Entry<K, V>> get() = internalMap.entries
        .filter { it.value.get().isSuccess }
        .map { Entry(it.key, it.value.get().getOrThrow()) }.toImmutableSet()
    public val keys: ImmutableSet<K> get() = internalMap.keys.toImmutableSet()
    public val values: ImmutableSet<V> get() = registered
    /**
     * Counts every descriptor, including ones that failed to load or are unloaded.
     */
    public val size: Int get() = internalMap.size

    public operator fun get(key: K): V? = internalMap[key]?.get()?.getOrNull()

    public fun containsKey(key: K): Boolean = internalMap.containsKey(key)

    /**
     * Compares holders, not the values they hold.
     */
    public fun containsValue(value: Loadable<V>): Boolean = internalMap.containsValue(value)

    public fun containsValue(value: V): Boolean =
        internalMap.values.any {
            it.get().isSuccess && it.get().getOrThrow() == value
        }

    public fun getLoaded(key: K): V? = internalMap[key]?.get()?.getOrNull()

    /**
     * Unlike entries, unloaded holders are skipped before get is called, and equal values collapse
     * into one set element.
     */
    public val registered: ImmutableSet<V> get() = internalMap.values.mapNotNullTo(mutableSetOf()) { holder -> if (holder.unloaded) null else holder.get(false).getOrNull() }.toImmutableSet()

    /**
     * Sets the value which originated from the given [descriptor] as registered.
     *
     * `Set.get` should be called each time for T to
     * reflect any changes that the user may make to the object in future.
     *
     * @param descriptor The descriptor to register.
     * @return The registered object, or a failure with an [IllegalStateException]
     * if [descriptor] is not in the table or is already registered.
     */
    public fun register(descriptor: K): Result<V> {
        val holder = internalMap[descriptor] ?: return Result.failure(IllegalStateException("Descriptor $descriptor is not registered."))
        // A loaded holder is refused here, so register succeeds at most once until it is unloaded
        // again.
        if (holder.loaded) return Result.failure(IllegalStateException("Descriptor $descriptor is already registered."))
        return holder.get(false)
    }

    /**
     * Attempts to register all descriptors. So long as they weren't already registered it loads them.
     */
    public suspend fun tryRegisterAll() {
        // Already loaded holders are skipped, so calling this twice does not load anything twice.
        for (holder: Loadable<V> in internalMap.values) if (!holder.loaded) holder.load(false)
    }

    /**
     * Unregisters the value with the descriptor parity of [descriptor].
     *
     *
     * Attempting to unregister an unregistered object via it's descriptor
     * should simply do nothing, The client should not care if a object that
     * isn't registered is told that's it's unregistered.
     *
     * @param descriptor The descriptor of the value to unregister.
     * @return If the operation was a success and an object was unregistered.
     */
    public suspend fun unregister(descriptor: K): Boolean {
        val holder = internalMap[descriptor] ?: return false
        // False when the descriptor is absent or already unloaded; otherwise the result of unload
        // decides.
        return holder.takeUnless(Loadable<V>::unloaded)?.unload() ?: false
    }

    /**
     * Like [unregister] but for every entry in this table.
     */
    public suspend fun unregisterAll() {
        for (holder in internalMap.values) {
            if (holder.unloaded) continue
            holder.unload()
        }
    }

    /**
     * Returns the registered value of the given [descriptor], if it exists.
     *
     * @param descriptor The descriptor to get the value from.
     * @return The value, or empty if it doesn't exist or is not registered.
     */
    public fun getRegistered(descriptor: K): Optional<V> {
        return internalMap[descriptor]?.run {
            // This returns from getRegistered itself, not just from the run block.
            if (unloaded) return Optional.empty<V>()
            Optional.ofNullable(get(false).getOrNull())
        } ?: Optional.empty()
    }

    public class Entry<K : Any, V : Any>(
        override val key: K,
        override val value: V
    ) : Map.Entry<K, V> {
        /**
         * Entries are read-only, so this always throws.
         */
        public fun setValue(newValue: V): V {
            throw UnsupportedOperationException("Operation is not supported for read-only collection")
        }
    }
}
