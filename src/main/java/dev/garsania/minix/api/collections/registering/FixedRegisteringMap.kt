package dev.garsania.minix.api.collections.registering

import dev.garsania.minix.api.lifecycles.Loadable
import org.apiguardian.api.API

/**
 * A registering map over a fixed set of descriptors and their holders.
 */
@API(status = API.Status.MAINTAINED, since = "5.0.0")
public class FixedRegisteringMap<K : Any, V : Any>(
    override val internalMap: Map<K, Loadable<V>>
) : RegisteringMap<K, V>()
