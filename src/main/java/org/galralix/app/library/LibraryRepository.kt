/*
 * Keeps one user's library on disk under the app's files directory, in a directory named from a
 * hash of the username, holding a current copy plus transient staging and previous directories.
 * refresh fetches with the saved etag, gets an access grant, and then either returns the current
 * copy or downloads assets into staging and swaps staging into current. The mutex serialises disk
 * reads, recovery and swaps. A generation counter, bumped by signOut on a LogoutEvent, makes work
 * begun under an earlier session throw SessionChanged at each ensure check.
 */
package org.galralix.app.library

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject
import org.galralix.core.system.notifier.app.AppNotifier
import org.galralix.core.system.notifier.app.LogoutEvent
import java.io.File
import java.security.MessageDigest
import java.time.OffsetDateTime
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class LibraryRepository(
    context: Context,
    private val api: LibraryApi,
    appNotifier: AppNotifier,
) {

    private val root = File(context.filesDir, "robotics-library")
    private val lock = Mutex()
    /**
     * Cached grant, cleared after an Unauthorized response and on sign-out.
     */
    private var access: LibraryAccess? = null
    // Staging directories of refreshes still running, which recovery must leave alone.
    private val activeStaging = ConcurrentHashMap.newKeySet<String>()

    // Bumped on sign-out so that work started under an older session is abandoned.
    @Volatile
    private var generation = 0

    init {
        // The scope is stored nowhere, so this collection runs as long as the notifier keeps
        // emitting.
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            appNotifier.notifier.collect { event ->
                if (event is LogoutEvent) signOut()
            }
        }
    }

    suspend fun cached(username: String): LibraryContent? = withContext(Dispatchers.IO) {
        lock.withLock { readCurrent(username) }
    }

    suspend fun refresh(
        username: String,
        progress: (Int, Int) -> Unit,
    ): LibraryContent = withContext(Dispatchers.IO) {
        // Captured before any suspension, so a sign-out during any later step is caught by ensure.
        val startedIn = generation
        lock.withLock {
            recoverInterruptedSwap(username)
            removeOtherUsers(username)
        }
        // An empty or missing etag becomes null, which makes the fetch unconditional.
        val previousEtag = readMeta(currentDir(username))?.optString("etag").orEmpty()
            .takeIf { it.isNotEmpty() }
        var accessToken = accessToken(username, startedIn)
        val fetch = try {
            api.fetchLibrary(accessToken, previousEtag)
        } catch (_: LibraryException.Unauthorized) {
            // Dropping the grant forces accessToken to create a new one, and the fetch is retried
            // once. A second Unauthorized propagates.
            access = null
            accessToken = accessToken(username, startedIn)
            api.fetchLibrary(accessToken, previousEtag)
        }
        ensure(startedIn)
        when (fetch) {
            // NotModified with an unreadable or incomplete local copy refetches without an etag
            // and installs the result.
            LibraryApi.Fetch.NotModified -> lock.withLock { readCurrent(username) }
                ?: install(
                    (api.fetchLibrary(accessToken, null) as LibraryApi.Fetch.Updated),
                    username,
                    accessToken,
                    startedIn,
                    progress,
                )

            is LibraryApi.Fetch.Updated -> install(fetch, username, accessToken, startedIn, progress)
        }
    }

    suspend fun signOut() {
        withContext(Dispatchers.IO) {
            val revokedToken = lock.withLock {
                generation += 1
                root.deleteRecursively()
                access?.accessToken.also { access = null }
            }
            // Revocation runs after the lock is released, so cached and refresh callers do not
            // wait on the network call.
            if (revokedToken != null) api.revoke(revokedToken)
        }
    }

    private suspend fun install(
        fetched: LibraryApi.Fetch.Updated,
        username: String,
        accessToken: String,
        startedIn: Int,
        progress: (Int, Int) -> Unit,
    ): LibraryContent {
        val snapshot = LibrarySnapshot.parse(fetched.body)
        if (snapshot.schema != LibrarySnapshot.SUPPORTED_SCHEMA) {
            throw LibraryException.UnsupportedSchema(snapshot.schema)
        }
        val userRoot = userDir(username)
        val current = currentDir(username)
        // Registered before the directory is created, so recovery in a concurrent refresh skips
        // it.
        val staging = File(userRoot, "staging-${UUID.randomUUID()}").also { activeStaging += it.name }
        val stagingAssets = File(staging, "assets").also { it.mkdirs() }
        val currentAssets = File(current, "assets")
        try {
            progress(0, snapshot.assets.size)
            snapshot.assets.forEachIndexed { index, asset ->
                val destination = assetFile(stagingAssets, asset.fileName)
                    ?: throw LibraryException.IncompleteAsset(asset.id)
                destination.parentFile?.mkdirs()
                val reusable = assetFile(currentAssets, asset.fileName)
                // Reuse is decided by size alone. For an asset of 2048 bytes, a 2048-byte current
                // file is copied, and any other size is downloaded and then rechecked.
                if (reusable != null && reusable.length() == asset.bytes) {
                    reusable.copyTo(destination, overwrite = true)
                } else {
                    api.download(asset, accessToken, destination)
                    ensure(startedIn)
                    if (destination.length() != asset.bytes) {
                        throw LibraryException.IncompleteAsset(asset.id)
                    }
                }
                progress(index + 1, snapshot.assets.size)
            }
            val savedAt = System.currentTimeMillis()
            // Snapshot and meta are written only after every asset is in place, so staging never
            // holds metadata without its files.
            File(staging, "snapshot.json").writeText(fetched.body)
            File(staging, "meta.json").writeText(
                JSONObject()
                    .put("etag", fetched.etag.orEmpty())
                    .put("saved_at", savedAt)
                    .toString(),
            )
            lock.withLock {
                // Checked again inside the lock. A sign-out either finished earlier and is
                // detected here, or runs afterwards and deletes what was swapped in.
                ensure(startedIn)
                swap(staging, current, File(userRoot, "previous"))
            }
            return LibraryContent(snapshot, File(current, "assets"), savedAt)
        } finally {
            // After a successful swap staging no longer exists; after a failure this removes the
            // partial download.
            staging.deleteRecursively()
            activeStaging -= staging.name
        }
    }

    private suspend fun accessToken(username: String, startedIn: Int): String {
        val existing = access
        // A grant is reused only for the same user with more than 60 000 ms left. An unparsable
        // expiry counts as 0, so it forces a new grant.
        if (
            existing != null &&
            existing.user.username == username &&
            (runCatching { OffsetDateTime.parse(existing.expiresAt).toInstant().toEpochMilli() }
                .getOrDefault(0L) - System.currentTimeMillis() > 60_000L)
        ) {
            return existing.accessToken
        }
        val created = api.createAccess()
        ensure(startedIn)
        if (created.user.username == username) {
            access = created
            return created.accessToken
        }
        // A grant issued for a different user is revoked and the refresh fails.
        api.revoke(created.accessToken)
        throw LibraryException.IdentityMismatch()
    }

    private suspend fun ensure(startedIn: Int) {
        // Coroutine cancellation is checked before the session.
        currentCoroutineContext().ensureActive()
        if (startedIn != generation) throw LibraryException.SessionChanged()
    }

    // Replaces current with staging, keeping the old copy in previous until the rename succeeds.
    private fun swap(staging: File, current: File, previous: File) {
        // Clears any stale previous directory so the rename of current into it can succeed.
        previous.deleteRecursively()
        if (current.exists() && !current.renameTo(previous)) throw LibraryException.Server(-1)
        if (!staging.renameTo(current)) {
            // Puts the old copy back when staging cannot be renamed, leaving current as it was.
            previous.renameTo(current)
            throw LibraryException.Server(-1)
        }
        previous.deleteRecursively()
    }

    private fun recoverInterruptedSwap(username: String) {
        val current = currentDir(username)
        val previous = File(userDir(username), "previous")
        // A missing current with an existing previous means a swap stopped between its two
        // renames, so previous is restored. Otherwise previous is a leftover and is deleted.
        if (!current.exists() && previous.exists()) previous.renameTo(current) else previous.deleteRecursively()
        // Staging directories not registered in activeStaging belong to installs that are no
        // longer running.
        userDir(username).listFiles { file -> file.name.startsWith("staging-") && file.name !in activeStaging }?.forEach {
            it.deleteRecursively()
        }
    }

    private fun readCurrent(username: String): LibraryContent? {
        val current = currentDir(username)
        val snapshotFile = File(current, "snapshot.json")
        // Any missing or unparsable meta or snapshot file yields null, which refresh and cached
        // treat as no usable copy.
        val meta = readMeta(current) ?: return null
        if (!snapshotFile.exists()) return null
        val snapshot = runCatching { LibrarySnapshot.parse(snapshotFile.readText()) }.getOrNull()
            ?: return null
        val assets = File(current, "assets")
        // An asset whose path escapes the assets directory, or whose size differs from the
        // snapshot, invalidates the whole copy.
        if (snapshot.assets.any { assetFile(assets, it.fileName)?.length() != it.bytes }) return null
        return LibraryContent(snapshot, assets, meta.optLong("saved_at"))
    }

    private fun assetFile(base: File, fileName: String): File? {
        // Canonical paths resolve "..". For example, "../x" lands outside baseDir and yields null,
        // as does a name resolving to baseDir itself.
        val baseDir = base.canonicalFile
        val file = File(baseDir, fileName).canonicalFile
        return file.takeIf { it != baseDir && it.toPath().startsWith(baseDir.toPath()) }
    }

    private fun readMeta(directory: File): JSONObject? {
        val file = File(directory, "meta.json")
        if (!file.exists()) return null
        return runCatching { JSONObject(file.readText()) }.getOrNull()
    }

    private fun removeOtherUsers(username: String) {
        root.mkdirs()
        val keep = userDir(username).name
        // Only the current user's directory survives, so a device holds one user's library at a
        // time.
        root.listFiles()?.filter { it.name != keep }?.forEach { it.deleteRecursively() }
    }

    private fun userDir(username: String): File {
        // Uses the first 24 hex characters of the SHA-256 of the username's UTF-8 bytes.
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(username.toByteArray())
            .joinToString("") { "%02x".format(it) }
            .take(24)
        return File(root, digest)
    }

    private fun currentDir(username: String) = File(userDir(username), "current")
}
