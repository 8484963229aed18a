/*
 * Holds two OkHttp clients that share one connection pool: plain for token calls and client for
 * everything else. client's interceptor sets the Authorization header from CorePreferences on
 * every request. Its authenticator answers a 401 by calling requestToken, which writes the new
 * token pair back to CorePreferences. Because the header is rebuilt from storage every time, a
 * token renewed by one call is used by the next.
 */
package org.galralix.core.data.api

import com.google.gson.JsonParser
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.galralix.core.config.Config
import org.galralix.core.data.storage.CorePreferences

/**
 * The app-authenticated LMS client: [client] sends "<token type> <access token>" and, on a 401,
 * renews the access token once with the refresh token, then retries the request.
 */
class LmsClient(
    private val config: Config,
    private val preferences: CorePreferences,
) {
    // Token requests go through a client without the token handling below.
    private val plain = OkHttpClient()

    val client: OkHttpClient = plain.newBuilder()
        .addInterceptor { chain -> chain.proceed(chain.request().authorized()) }
        .authenticator { _, response ->
            // A 401 on the retried request means the renewed token was refused too.
            if (response.priorResponse != null) return@authenticator null
            // Serialises renewals when several 401s arrive together. For example, two calls fail
            // with token A. The first renews to B. The second then finds its header differs from
            // the current one and simply retries with B.
            synchronized(this) {
                // Renews only if no other call has stored a new token since this one was sent.
                val stale = response.request.header(AUTHORIZATION) == authorization()
                // stale is true when the failed request carried the token still stored. Only then
                // is a refresh posted; otherwise the newer token is reused.
                val renewed = !stale || requestToken(
                    "grant_type" to "refresh_token",
                    "refresh_token" to preferences.refreshToken,
                )
                // Returning null tells OkHttp to stop and give the 401 to the caller.
                if (!renewed) return@authenticator null
                // Signs the request again with whatever token storage now holds.
                response.request.authorized()
            }
        }
        .build()

    /**
     * Posts [fields] with the client id to the LMS token endpoint and stores the returned token
     * pair; false when the LMS refuses.
     */
    fun requestToken(vararg fields: Pair<String, String>): Boolean {
        // client_id always comes first, followed by the fields in the given order.
        val form = FormBody.Builder().add("client_id", config.getOAuthClientId())
        fields.forEach { (name, value) -> form.add(name, value) }
        // trimEnd removes any trailing "/" so the host with or without one gives the same token
        // URL.
        val request = Request.Builder()
            .url("${config.getApiHostURL().trimEnd('/')}/oauth2/access_token")
            .post(form.build())
            .build()
        // Runs synchronously on the caller's thread. A non-2xx reply returns false before anything
        // is stored, and use closes the response either way.
        val token = plain.newCall(request).execute().use { response ->
            if (!response.isSuccessful) return false
            JsonParser.parseString(response.body!!.string()).asJsonObject
        }
        preferences.accessToken = token.get("access_token").asString
        preferences.refreshToken = token.get("refresh_token").asString
        return true
    }

    /**
     * Built from storage on each call, so a renewed token applies at once.
     */
    private fun authorization() = "${config.getAccessTokenType()} ${preferences.accessToken}"

    private fun Request.authorized() = newBuilder().header(AUTHORIZATION, authorization()).build()

    private companion object {
        const val AUTHORIZATION = "Authorization"
    }
}
