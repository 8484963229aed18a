package org.galralix.app.library

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.galralix.core.config.Config
import org.galralix.core.data.storage.CorePreferences

class LibraryApi(
    private val config: Config,
    private val preferences: CorePreferences,
    // The app-authenticated LMS client, used only to refresh the LMS token.
    private val lmsClient: OkHttpClient,
) {
    private val baseUrl = config.getLibraryConfig().getApiUrl().trimEnd('/')

    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        // No HTTP cache for library requests.
        .cache(null)
        .build()

    /**
     * Trades the app's LMS access token for a library session. On a 401 the
     * LMS token is renewed and the request retried once; a second 401 or a
     * 403 is reported as unauthorized.
     */
    suspend fun createAccess(): LibraryAccess = withContext(Dispatchers.IO) {
        ensureFreshLmsToken()
        var response = postSession()
        if (response.first == 401) {
            ensureFreshLmsToken()
            response = postSession()
        }
        when (response.first) {
            201 -> LibrarySnapshot.gson.fromJson(response.second, LibraryAccess::class.java)
            401, 403 -> throw LibraryException.Unauthorized()
            else -> throw LibraryException.Server(response.first)
        }
    }

    /** Best-effort: failures are returned, never thrown. */
    suspend fun revoke(token: String): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            client.newCall(
                Request.Builder()
                    .url("$baseUrl/api/mobile/v1/session")
                    .delete()
                    .header("Authorization", "Bearer $token")
                    .build(),
            ).execute().close()
        }
    }

    sealed interface Fetch {
        /** 304: the cached snapshot is still current. */
        data object NotModified : Fetch
        data class Updated(val body: String, val etag: String?) : Fetch
    }

    suspend fun fetchLibrary(token: String, etag: String?): Fetch =
        withContext(Dispatchers.IO) {
            val request = Request.Builder()
                .url("$baseUrl/api/mobile/v1/library")
                .header("Authorization", "Bearer $token")
                .header("Accept", "application/json")
                .apply { etag?.let { header("If-None-Match", it) } }
                .build()
            call(request) {
                when (code) {
                    200 -> Fetch.Updated(body!!.string(), header("ETag"))
                    304 -> Fetch.NotModified
                    401 -> throw LibraryException.Unauthorized()
                    else -> throw LibraryException.Server(code)
                }
            }
        }

    /**
     * Streams one asset into the target file and returns the number of bytes written.
     */
    suspend fun download(
        asset: LibraryAsset,
        token: String,
        target: File,
    ): Long = withContext(Dispatchers.IO) {
        val url = baseUrl.toHttpUrl().resolve(asset.path)
            ?: throw LibraryException.IncompleteAsset(asset.id)

        val request = Request.Builder()
            .url(url)
            .header("Authorization", "Bearer $token")
            .build()

        call(request) {
            when (code) {
                200 -> body!!.byteStream().use { input ->
                    FileOutputStream(target).use { output -> input.copyTo(output) }
                }
                401 -> throw LibraryException.Unauthorized()
                else -> throw LibraryException.Server(code)
            }
        }
    }

    private fun postSession(): Pair<Int, String> {
        val request = Request.Builder()
            .url("$baseUrl/api/mobile/v1/session")
            .header("Authorization", "${config.getAccessTokenType()} ${preferences.accessToken}")
            .post(ByteArray(0).toRequestBody())
            .build()
        return call(request) { code to (body?.string() ?: "") }
    }

    /**
     * Requests an authenticated LMS endpoint through the app's LMS client so
     * that a stale access token gets renewed. The response is ignored.
     */
    private fun ensureFreshLmsToken() {
        val request = Request.Builder()
            .url("${config.getApiHostURL().trimEnd('/')}/api/user/v1/me")
            .build()
        call(request = request, with = lmsClient) { Unit }
    }

    // Only a failure to execute the request counts as offline; errors while
    // handling the response propagate unchanged.
    private fun <T> call(
        request: Request,
        with: OkHttpClient = client,
        block: Response.() -> T,
    ): T {
        val response = try {
            with.newCall(request).execute()
        } catch (e: IOException) {
            throw LibraryException.Offline()
        }
        return response.use(block)
    }
}
