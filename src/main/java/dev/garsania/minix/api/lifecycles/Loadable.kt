package dev.garsania.minix.api.lifecycles

import kotlinx.coroutines.runBlocking
import org.apiguardian.api.API

/**
 * Holds one value, computed by [loader] when it is loaded and dropped when it is unloaded.
 */
@API(status = API.Status.MAINTAINED, since = "5.0.0")
public class Loadable<V : Any>(private val loader: suspend () -> V) {

    private var value: V? = null

    /**
     * Whether a value is held now.
     */
    public val loaded: Boolean get() = value != null

    /**
     * Whether no value is held now.
     */
    public val unloaded: Boolean get() = !loaded

    /**
     * Returns the held value, loading it first if none is held or [reload] is set.
     *
     * @return The value, or a failure with what the loader threw.
     */
    public fun get(reload: Boolean = false): Result<V> = runBlocking { load(reload) }

    /**
     * Runs the loader and holds what it returns. Unless [reload] is set, a held value is kept.
     *
     * @return The held value, or a failure with what the loader threw.
     */
    public suspend fun load(reload: Boolean): Result<V> {
        // A held value skips the loader; because null counts as nothing loaded, the loader runs
        // again whenever no value is held.
        if (!reload) value?.let { return Result.success(it) }
        // On failure the held value becomes null, so a failed reload also drops the value held
        // before.
        return runCatching { loader() }.also { value = it.getOrNull() }
    }

    /**
     * Drops the held value.
     *
     * @return If a value was held.
     */
    public suspend fun unload(): Boolean = loaded.also { value = null }
}
