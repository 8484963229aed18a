/*
 * Tests LibraryRepository against the scripted server. The cases cover ETag caching with asset
 * reuse, refusing bad snapshots without installing them, the library session lifecycle,
 * overlapping refreshes, and sign-out during a sync. Each test gets a fresh fixture, and its
 * server is shut down afterward.
 */
package org.galralix.app.library

import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import kotlinx.coroutines.runBlocking
import org.galralix.core.system.notifier.app.LogoutEvent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class LibraryRepositoryTest {
    private val f = LibraryFixture()
    private val server = f.server

    @After
    fun tearDown() = server.web.shutdown()

    /**
     * Runs one refresh and returns its exception, or null if the refresh succeeded.
     */
    private fun failure(): Throwable? = runCatching { f.refresh() }.exceptionOrNull()

    private fun cached() = runBlocking { f.repository.cached("learner") }

    @Test
    fun notModifiedKeepsTheLocalCopyOrRefetchesAndReusesAssets() {
        val first = f.refresh()
        assertEquals(listOf("cover", "clip", "sheet"), server.downloads)
        assertEquals(first.snapshot, f.refresh().snapshot)
        // The second refresh gets one 304 and the downloads stay at three, so nothing was fetched
        // again.
        assertEquals(1 to 3, server.notModified to server.downloads.size)
        first.assetFile("sheet").delete()
        val refetched = f.refresh()
        // The 304 found the copy incomplete: the body is fetched again and only the missing asset downloaded.
        assertEquals(2, server.notModified)
        assertEquals(listOf("cover", "clip", "sheet", "sheet"), server.downloads)
        assertEquals(20L, refetched.assetFile("sheet").length())
        server.title = "Servo mk2"
        assertEquals("Servo mk2", f.refresh().snapshot.guides[0].title)
        // A changed title changes the ETag, so the body is fetched again, yet no asset is
        // downloaded and the count stays at 4.
        assertEquals(4, server.downloads.size)
    }

    @Test
    fun refusedSnapshotsInstallNothing() {
        // Declares 31 bytes for the 30-byte clip, so the size check must fail.
        server.declared["clip"] = 31
        assertTrue(failure() is LibraryException.IncompleteAsset)
        server.declared.clear()
        server.schema = 2
        assertTrue(failure() is LibraryException.UnsupportedSchema)
        server.schema = 1
        // An id with parent-directory parts. The refresh must fail without downloading it, and
        // after all three refusals nothing may be cached.
        server.files["../../escape"] = ByteArray(5)
        assertTrue(failure() is LibraryException.IncompleteAsset)
        assertFalse("../../escape" in server.downloads)
        assertNull(cached())
    }

    @Test
    fun sessionsAreCheckedRevokedAndRenewedOnce() {
        // The session reply names another user, so the refresh fails and the just-issued lib1 is
        // revoked.
        server.sessionUser = "someone"
        assertTrue(failure() is LibraryException.IdentityMismatch)
        assertEquals(listOf("lib1"), server.revoked)
        server.sessionUser = "learner"
        f.refresh()
        // Clearing the tokens makes the next library call get 401. The refresh still succeeds with
        // one new session, so sessions reaches 3 (lib1, lib2, lib3).
        server.tokens.clear()
        server.title = "Servo mk2"
        assertEquals("Servo mk2", f.refresh().snapshot.guides[0].title)
        assertEquals(3, server.sessions)
    }

    @Test
    fun aSecondRefreshLeavesTheRunningOnesStaging() {
        // The progress callback gets a count of finished assets; at 1, a nested refresh runs and
        // fails inside it.
        val first = runBlocking {
            f.repository.refresh("learner") { done, _ ->
                // A second refresh (the screen resumed) starts, and fails, while the first is staging.
                if (done == 1) { server.failWith = 500; assertTrue(failure() is LibraryException.Server); server.failWith = 0 }
            }
        }
        // Every asset, the one staged before the second refresh too, is installed.
        assertEquals(first.snapshot, cached()?.snapshot)
    }

    @Test
    fun signOutDuringSyncDropsIt() {
        f.refresh()
        server.title = "Servo mk2"
        // The logout is sent mid-fetch. The fetch then waits up to 5 seconds (500 × 10ms) for the
        // session delete, so the revoke happens before the snapshot is returned.
        server.onFetch = {
            runBlocking { f.notifier.send(LogoutEvent) }
            repeat(500) { if (server.revoked.isEmpty()) Thread.sleep(10) }
        }
        // The refresh must end with SessionChanged, the token must be revoked once, and both the
        // cache and the library directory must be gone.
        assertTrue(failure() is LibraryException.SessionChanged)
        assertEquals(listOf("lib1"), server.revoked)
        assertNull(cached())
        assertFalse(File(f.context.filesDir, "robotics-library").exists())
    }
}
