/*
 * Serves a scripted library backend from a local MockWebServer and builds the repository, API and
 * view model against it. LibraryServer answers every request through one fixed order of checks. It
 * records what clients did: sessions opened, tokens revoked, assets downloaded and 304 replies
 * sent. Tests change its public fields between calls to script failures, new content or a
 * different identity. LibraryFixture builds a Config that points both hosts at that server,
 * preferences that hold a signed-in learner, and one shared AppNotifier.
 */
package org.galralix.app.library

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.google.gson.JsonParser
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import okio.Buffer
import org.galralix.core.config.Config
import org.galralix.core.data.storage.CorePreferences
import org.galralix.core.domain.model.User
import org.galralix.core.system.notifier.app.AppNotifier

private const val SESSION = "/api/mobile/v1/session"

/** Test helper: a library server (and the LMS "me" call) on a local MockWebServer, serving its own data. */
class LibraryServer : Dispatcher() {
    /**
     * These fields are read on each request, so a test can change them between calls. schema and
     * title go into the snapshot body; sessionUser goes into the session reply.
     */
    var schema = 1
    var title = "Servo setup"
    var sessionUser = "learner"
    /** A status for every library request, or -1 to drop each connection (offline). */
    var failWith = 0
    /**
     * Runs on the server's thread before each snapshot reply; a test can block here to hold a
     * fetch open or act mid-fetch.
     */
    var onFetch: () -> Unit = {}
    /**
     * Maps asset id to content. The snapshot lists one asset per entry, and downloads serve these
     * bytes: 40, 30 and 20 bytes by default.
     */
    val files = mutableMapOf("cover" to ByteArray(40), "clip" to ByteArray(30), "sheet" to ByteArray(20))
    /**
     * Overrides the byte count the snapshot declares for an asset so it can differ from what is
     * served; for example, 31 for the 30-byte clip.
     */
    val declared = mutableMapOf<String, Int>()
    /**
     * Tokens the server currently accepts. Revoking removes one, and clearing the set forces 401
     * replies.
     */
    val tokens = mutableSetOf<String>()
    val revoked = mutableListOf<String>()
    val downloads = mutableListOf<String>()
    /**
     * sessions counts POSTs and numbers the tokens lib1, lib2 and so on; notModified counts 304
     * replies.
     */
    var sessions = 0
    var notModified = 0
    /**
     * Started when the object is built, with this object as its dispatcher; each test shuts it
     * down afterward.
     */
    val web = MockWebServer().also { it.dispatcher = this; it.start() }

    /**
     * Rebuilt on every library request, so the ETag follows any field change. Each asset path uses
     * only the text after the id's last '/', so an id like ../../escape is served under
     * /assets/escape while its id keeps the slashes.
     */
    fun snapshot(): String = """{"schema":$schema,"revision":"r","topics":[{"slug":"arm","name":"Arms","description":""},
        {"slug":"rov","name":"Rovers","description":""},{"slug":"air","name":"Drones","description":""}],
      "sections":[{"id":1,"title":"Basics","intro":"","parent":null},{"id":2,"title":"Motors","intro":"","parent":1}],
      "guides":[{"id":1,"slug":"s","title":"$title","summary":"Wire a servo","topic":"arm","level_label":"Beginner",
        "read_minutes":5,"cover":"cover","section":2,"updated_at":"2024-05-01T10:00:00Z","blocks":[
        {"type":"heading","text":"Parts"},
        {"type":"paragraph","paragraphs":[[{"t":"Use a "},{"t":"bold","b":true},{"t":" red wire","i":true,"h":"#ff0000"}]]},
        {"type":"list","ordered":true,"items":[[{"t":"Cut"}],[{"t":"Strip"}]]},
        {"type":"image","asset":"cover","caption":"The arm"},
        {"type":"video","asset":"clip","poster":"cover","caption":"Demo clip"},
        {"type":"file","asset":"sheet","title":"Datasheet","description":"Servo sheet"},
        {"type":"specs","items":[{"label":"Torque","value":"2 Nm"}]},
        {"type":"steps","items":[{"title":"Mount","text":"Screw it down"}]},
        {"type":"checklist","items":["Battery off"]},
        {"type":"callout","kind":"safety","title":"Hot","text":"Motors heat up"},{"type":"quiz"}]},
       {"id":2,"slug":"w","title":"Wheel care","summary":"Clean wheels","topic":"rov","level_label":"Expert",
        "read_minutes":9,"cover":"cover","section":null}],
      "assets":[${files.entries.joinToString(",") { (id, bytes) ->
        """{"id":"$id","path":"/api/mobile/v1/assets/${id.substringAfterLast('/')}","bytes":${declared[id] ?: bytes.size},
        "width":4,"height":3,"alt":"$id","name":"$id.bin","mime":"application/pdf"}"""
    }}]}"""

    /**
     * Checks run in order, and the first match wins: offline, the LMS profile call, forced status,
     * session create, session delete, token check, library snapshot, then asset by path with 404
     * as the fallback.
     */
    override fun dispatch(request: RecordedRequest): MockResponse {
        val path = request.path.orEmpty()
        val bearer = request.getHeader("Authorization").orEmpty().removePrefix("Bearer ")
        return when {
            // A value of -1 drops every connection, the profile call included.
            failWith < 0 -> MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST)
            // Answered before the forced status, so the LMS profile call still succeeds while
            // library calls fail.
            path == "/api/user/v1/me" -> MockResponse().setBody("""{"username":"learner","name":"Learner"}""")
            failWith > 0 -> MockResponse().setResponseCode(failWith)
            // Each POST issues a new token, lib1 then lib2 and so on, and returns the user named
            // by sessionUser.
            path == SESSION && request.method == "POST" -> {
                tokens += "lib${++sessions}"
                MockResponse().setResponseCode(201).setBody(
                    """{"access_token":"lib$sessions","expires_at":"2999-01-01T00:00:00Z",
                    "user":{"username":"$sessionUser","name":"Learner"}}""",
                )
            }
            // Any other method on the session path revokes the bearer token, records it and
            // answers 204.
            path == SESSION -> MockResponse().setResponseCode(204).also { revoked += bearer; tokens -= bearer }
            // Library and asset requests need a currently accepted token; otherwise they get 401.
            bearer !in tokens -> MockResponse().setResponseCode(401)
            path == "/api/mobile/v1/library" -> {
                onFetch()
                val body = snapshot()
                // The ETag is the body's hash in quotes. A matching If-None-Match gets 304 with no
                // body, so an unchanged snapshot adds to notModified instead of sending a full
                // reply.
                val etag = "\"${body.hashCode()}\""
                if (request.getHeader("If-None-Match") == etag) MockResponse().setResponseCode(304).also { notModified++ }
                else MockResponse().setBody(body).setHeader("ETag", etag)
            }
            else -> files.entries.firstOrNull { path.endsWith("/" + it.key.substringAfterLast('/')) }
                ?.let { downloads += it.key; MockResponse().setBody(Buffer().write(it.value)) }
                ?: MockResponse().setResponseCode(404)
        }
    }
}

class LibraryFixture {
    val context: Context = ApplicationProvider.getApplicationContext()
    val server = LibraryServer()
    val notifier = AppNotifier()
    /**
     * The learner is stored as signed in before the repository is built, matching the username
     * that refresh passes.
     */
    val prefs = CorePreferences(context).apply { user = User("learner", "Learner"); accessToken = "lms" }
    private val url = "http://localhost:${server.web.port}"
    /**
     * Both the LMS host and the library API point at the same local server.
     */
    private val config = Config(
        JsonParser.parseString("""{"API_HOST_URL":"$url","TOKEN_TYPE":"JWT","LIBRARY":{"API_URL":"$url"}}""").asJsonObject,
    )
    /**
     * One repository is shared by the fixture's refresh and every view model it builds, so all of
     * them see the same cache and the same notifier.
     */
    val repository = LibraryRepository(context, LibraryApi(config, prefs, OkHttpClient()), notifier)

    fun viewModel() = LibraryViewModel(repository, prefs, notifier)

    /**
     * Blocks until a refresh for the learner finishes and ignores progress; any exception reaches
     * the caller.
     */
    fun refresh(): LibraryContent = runBlocking { repository.refresh("learner") { _, _ -> } }
}
