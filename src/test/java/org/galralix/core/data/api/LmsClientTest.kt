/*
 * Checks token renewal in the OkHttp client that LmsClient builds, with a MockWebServer standing
 * in for the LMS. Responses are queued in the order the client should request them. A call refused
 * with 401 is followed by one refresh-token grant at /oauth2/access_token, then a retry with the
 * new access token, and the new refresh token is saved in CorePreferences. When that retry is
 * refused too, its 401 reaches the caller.
 */
package org.galralix.core.data.api

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.gson.JsonParser
import okhttp3.Request
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.QueueDispatcher
import org.galralix.core.config.Config
import org.galralix.core.data.storage.CorePreferences
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class LmsClientTest {
    @get:Rule
    val server = MockWebServer()

    private fun token(access: String, refresh: String) = MockResponse()
        .setBody("""{"access_token":"$access","refresh_token":"$refresh","token_type":"JWT","expires_in":60}""")

    @Test
    fun renewsStaleTokenOnceAndGivesUpAfterSecond401() {
        (server.dispatcher as QueueDispatcher).setFailFast(true)
        val preferences = CorePreferences(ApplicationProvider.getApplicationContext())
        preferences.accessToken = "stale"
        preferences.refreshToken = "r1"
        val json = """{"API_HOST_URL":"${server.url("/")}","TOKEN_TYPE":"JWT","OAUTH_CLIENT_ID":"app"}"""
        val client = LmsClient(Config(JsonParser.parseString(json).asJsonObject), preferences).client
        fun me() = client.newCall(Request.Builder().url(server.url("/api/user/v1/me")).build()).execute().code

        server.enqueue(MockResponse().setResponseCode(401))
        server.enqueue(token("fresh", "r2"))
        server.enqueue(MockResponse())
        assertEquals(200, me())
        assertEquals("JWT stale", server.takeRequest().getHeader("Authorization"))
        val renewal = server.takeRequest()
        assertEquals("/oauth2/access_token", renewal.path)
        assertEquals("client_id=app&grant_type=refresh_token&refresh_token=r1", renewal.body.readUtf8())
        assertEquals("JWT fresh", server.takeRequest().getHeader("Authorization"))
        assertEquals("r2", preferences.refreshToken)

        // The renewed token is refused as well: no second renewal, the 401 comes back.
        server.enqueue(MockResponse().setResponseCode(401))
        server.enqueue(token("newer", "r3"))
        server.enqueue(MockResponse().setResponseCode(401))
        assertEquals(401, me())
        // Each call makes three requests: the 401, the renewal, then the retry. The retry got 200
        // the first time and 401 the second.
        assertEquals(6, server.requestCount)
    }
}
