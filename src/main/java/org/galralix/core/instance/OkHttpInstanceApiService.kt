/*
 * Downloads the catalog as raw text for parsing elsewhere. fetchCatalog runs a blocking OkHttp
 * call on the IO dispatcher. It refuses to start without a URL and forces a network fetch. It
 * returns the body string, and a failed status or missing body raises InstanceCatalogHttpException
 * with the status code.
 */
package org.galralix.core.instance

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.CacheControl
import okhttp3.OkHttpClient
import okhttp3.Request
import java.util.concurrent.TimeUnit

/**
 * [InstanceApiService] backed by a remote JSON catalog URL, with short timeouts and no OkHttp cache.
 */
class OkHttpInstanceApiService(
    private val catalogUrl: String?,
    private val client: OkHttpClient = defaultClient()
) : InstanceApiService {

    override suspend fun fetchCatalog(): String = withContext(Dispatchers.IO) {
        // A null or blank URL fails before any request is built.
        if (catalogUrl.isNullOrBlank()) {
            throw InstanceCatalogNotConfiguredException()
        }
        val request = Request.Builder()
            .url(catalogUrl)
            .cacheControl(CacheControl.FORCE_NETWORK)
            .header("Accept", "application/json")
            .build()
        // use closes the response on both the success and the throwing paths.
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                throw InstanceCatalogHttpException(response.code)
            }
            val body = response.body ?: throw InstanceCatalogHttpException(response.code)
            body.string()
        }
    }

    companion object {
        private const val TIMEOUT_SECONDS = 10L

        /**
         * callTimeout bounds the whole call, including redirects, at 10 seconds, on top of the
         * separate connect and read limits.
         */
        fun defaultClient(): OkHttpClient {
            return OkHttpClient.Builder()
                .callTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .connectTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .readTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .build()
        }
    }
}
