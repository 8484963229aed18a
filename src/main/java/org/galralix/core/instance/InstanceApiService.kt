package org.galralix.core.instance

/** API surface for fetching the instances catalog. */
interface InstanceApiService {

    /** Fetches the instances catalog as raw JSON text. */
    suspend fun fetchCatalog(): String
}
