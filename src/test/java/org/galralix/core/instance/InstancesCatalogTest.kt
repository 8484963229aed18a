/*
 * Checks how the instance catalog is loaded, parsed and chosen. InstanceConfigLoader is given a
 * fetcher for a catalog URL, a shared-preferences cache, a supplier of the bundled app-config
 * catalog and a log sink. It should prefer a non-empty live catalog and keep its text, then fall
 * back to a readable cached catalog, then to the bundled one. InstancesConfig.fromRemoteJson and
 * Instance.fromJson are tested on their own, and the InstanceStore tests check which instance is
 * selected and what the selection storage keeps.
 */
package org.galralix.core.instance

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.gson.JsonParseException
import com.google.gson.JsonParser
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

// A plain Application: the app's own one starts a catalog load that would share these preferences.
@RunWith(AndroidJUnit4::class)
@Config(application = Application::class)
class InstancesCatalogTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val server = MockWebServer()
    private val cache = SharedPrefsInstanceCatalogCache(context)
    private val logs = mutableListOf<String>()
    private val host = "\"API_HOST_URL\":\"https://lms.localhost\""

    @After
    fun tearDown() = server.shutdown()

    private fun entry(key: String) =
        """{"key":"$key","name":"$key","api_host_url":"http://localhost","oauth_client_id":"c"}"""

    private fun catalog(vararg keys: String) = """{"instances":[${keys.joinToString(",") { entry(it) }}]}"""

    private fun keys(config: InstancesConfig) = config.instances.map { it.key }

    /**
     * Each loader gets a new service for the URL but shares the cache and the log list. The
     * bundled catalog's one instance has NAME Bundled and no key, so its expected key is the slug
     * bundled.
     */
    private fun loader(url: String?) = InstanceConfigLoader(
        OkHttpInstanceApiService(url),
        cache,
        { InstancesConfig.fromAppConfig(JsonParser.parseString("""{"INSTANCES":[{"NAME":"Bundled",$host,"OAUTH_CLIENT_ID":"b"}]}""").asJsonObject) },
        { logs += it },
    )

    private fun instance(fields: String, language: String = "en") =
        Instance.fromJson(JsonParser.parseString("{$fields}").asJsonObject, language)

    @Test
    fun loaderCachesLiveCatalogAndKeepsCacheOnEmptyOne() = runBlocking {
        server.enqueue(MockResponse().setBody(catalog("a", "b")))
        // The second load gets an empty instances list. It should still return the cached a and b
        // and leave the cache text unchanged.
        server.enqueue(MockResponse().setBody(catalog()))
        val url = server.url("/api/mobile/v1/instances").toString()
        assertEquals(listOf("a", "b"), keys(loader(url).load()))
        assertEquals(catalog("a", "b"), cache.cachedCatalogJson)
        assertEquals(listOf("a", "b"), keys(loader(url).load()))
        assertEquals(catalog("a", "b"), cache.cachedCatalogJson)
    }

    @Test
    fun loaderFallsBackToCachedThenBundledCatalogAndLogs() = runBlocking {
        val url = server.url("/api/mobile/v1/instances").toString()
        // Taking the URL first starts the server, so after shutdown both loaders point at a port
        // that no longer answers.
        server.shutdown()
        cache.cachedCatalogJson = catalog("c")
        assertEquals(listOf("c"), keys(loader(url).load()))
        cache.cachedCatalogJson = "{corrupt"
        assertEquals(listOf("bundled"), keys(loader(url).load()))
        assertEquals(2, logs.size)
    }

    @Test
    fun loaderWithoutCatalogUrlUsesBundledSilently() = runBlocking {
        assertEquals(listOf("bundled"), keys(loader(null).load()))
        assertEquals(emptyList<String>(), logs)
    }

    @Test
    fun apiServiceMapsHttpErrorToException() {
        server.enqueue(MockResponse().setResponseCode(404))
        val service = OkHttpInstanceApiService(server.url("/api/mobile/v1/instances").toString())
        // fetchCatalog suspends, so it runs under runBlocking inside the assertion.
        val e = assertThrows(InstanceCatalogHttpException::class.java) { runBlocking { service.fetchCatalog() } }
        assertEquals(404, e.code)
    }

    @Test
    fun remoteJsonNormalizesNestedKeys() {
        // Keys come in mixed case and snake case, both at the top level and inside theme, and all
        // should be read. The colour name inside light stays a map key as written.
        val json = """{"instances":[{"Key":"k","name":"N","api_host_url":"https://lms.localhost",
            "oauth_client_id":"c","platform_name":"P","sso_finished_url":"https://lms.localhost/done",
            "theme":{"Logo_Url":"/logo.png","button_corners_radius":4,"rounded_corners_style":false,
            "light":{"primary":"#111111"}}}]}"""
        val i = InstancesConfig.fromRemoteJson(json).instances.single()
        assertEquals("k", i.key)
        assertEquals("P", i.platformName)
        assertEquals("https://lms.localhost/done", i.ssoFinishedUrl)
        assertEquals("/logo.png", i.logoUrl)
        assertEquals(4.0, i.buttonCornersRadius, 0.0)
        assertEquals(false, i.isRoundedCorners)
        assertEquals(mapOf("primary" to "#111111"), i.themeColors?.light)
    }

    @Test
    fun remoteJsonTakesUppercaseInstancesAndRejectsNonJson() {
        assertEquals(listOf("a"), keys(InstancesConfig.fromRemoteJson("""{"INSTANCES":[${entry("a")}]}""")))
        val e = assertThrows(InstancesJsonException::class.java) { InstancesConfig.fromRemoteJson("{not json") }
        assertTrue(e.cause is JsonParseException)
    }

    @Test
    fun fromJsonDropsIncompleteEntriesAndSlugifiesMissingKey() {
        // Each of the next three lacks one required part: a NAME, an API_HOST_URL with scheme and
        // host, or an OAUTH_CLIENT_ID. Each gives null.
        assertNull(instance("""$host,"OAUTH_CLIENT_ID":"c""""))
        assertNull(instance(""""NAME":"N","API_HOST_URL":"/api","OAUTH_CLIENT_ID":"c""""))
        assertNull(instance(""""NAME":"N",$host"""))
        // With no KEY, the key comes from NAME. The expected result shows the name trimmed,
        // lowercased, stripped of its accent and exclamation mark, and with the space turned into
        // a hyphen.
        assertEquals("universite-demo", instance(""""NAME":" Université Demo! ",$host,"OAUTH_CLIENT_ID":"c"""")?.key)
    }

    @Test
    fun fromJsonPicksLocalizedNameWithFallbacks() {
        val base = """"NAME":"N",$host,"OAUTH_CLIENT_ID":"c""""
        val localized = """$base,"INSTANCE_NAME":{"en":"E","fr":"F"}"""
        // fr finds F. de has no entry and falls back to en. Without INSTANCE_NAME, NAME is used.
        assertEquals("F", instance(localized, "fr")?.instanceName)
        assertEquals("E", instance(localized, "de")?.instanceName)
        assertEquals("N", instance(base, "de")?.instanceName)
    }

    @Test
    fun storeAutoSelectsAndPersistsSingleInstance() {
        val store = InstanceStore(SharedPrefsInstanceSelectionStorage(context)) { InstancesConfig.fromRemoteJson(catalog("a")) }
        assertEquals("a", store.currentInstance?.key)
        // A new storage object reads the key back, so the selection outlived the object the store
        // was given.
        assertEquals("a", SharedPrefsInstanceSelectionStorage(context).selectedInstanceKey)
    }

    @Test
    fun storeRestoresStoredKeyAndUnselectsVanishedInstance() {
        SharedPrefsInstanceSelectionStorage(context).selectedInstanceKey = "b"
        val store = InstanceStore(SharedPrefsInstanceSelectionStorage(context)) { InstancesConfig.fromRemoteJson(catalog("a", "b")) }
        assertEquals("b", store.currentInstance?.key)
        // b is not in the new catalog, so the selection becomes null rather than moving to another
        // instance.
        store.updateInstancesConfig(InstancesConfig.fromRemoteJson(catalog("a", "c")))
        assertNull(store.currentInstance)
    }
}
