package org.galralix.core.instance

import android.util.Log
import java.util.concurrent.CancellationException

/**
 * Resolves the instances catalog from the newest source available:
 *  - the **remote catalog**, served from its persisted cache and refreshed with a live fetch;
 *  - the **bundled app config** as the baseline and safety net when neither the cache nor the
 *    live catalog provides any instances.
 *
 * Live fetch errors are logged and collapsed onto the baseline config; cancellation always
 * propagates.
 */
class InstanceConfigLoader(
    private val apiService: InstanceApiService,
    private val cache: InstanceCatalogCache,
    private val bundledConfig: () -> InstancesConfig,
    private val logger: (String) -> Unit = { message -> Log.w(TAG, message) },
) {

    /**
     * Returns the live catalog, or the baseline (cached catalog, else bundled config, else an
     * empty config) when the live catalog is empty or cannot be fetched. A successful non-empty
     * live catalog is persisted to the cache.
     */
    suspend fun load(): InstancesConfig {
        // The baseline is built before the fetch so every failure path can return it. A cached
        // catalog wins over the bundled one, and an empty bundled config counts as absent.
        val baseline = loadCached() ?: bundledConfig().takeIf { it.instances.isNotEmpty() } ?: InstancesConfig()
        return try {
            val payloadJson = apiService.fetchCatalog()
            val live = InstancesConfig.fromRemoteJson(payloadJson)
            // An empty live catalog is neither returned nor cached, so it never overwrites a
            // usable cached catalog.
            if (live.instances.isEmpty()) {
                baseline
            } else {
                cache.cachedCatalogJson = payloadJson
                live
            }
        } catch (e: CancellationException) {
            // This must stay ahead of the generic catch; otherwise coroutine cancellation would be
            // swallowed and turned into the baseline.
            throw e
        } catch (e: Exception) {
            // The remote catalog is unavailable; the baseline stays in effect. A catalog that is
            // not configured is silent; other failures are logged.
            if (e !is InstanceCatalogNotConfiguredException) {
                logger("Live catalog fetch failed (${e.message}), using the baseline")
            }
            baseline
        }
    }

    /** The persisted catalog cache, if present, parseable and non-empty. */
    private fun loadCached(): InstancesConfig? {
        // A corrupt cached payload yields null, so loading falls back to the bundled config
        // instead of failing.
        val cachedJson = cache.cachedCatalogJson ?: return null
        return runCatching { InstancesConfig.fromRemoteJson(cachedJson) }
            .getOrNull()
            ?.takeIf { it.instances.isNotEmpty() }
    }

    private companion object {
        const val TAG = "InstanceConfigLoader"
    }
}
