/*
 * Compose tests of the library screens in a plain ComponentActivity, driving a LibraryViewModel
 * built on the fixture's scripted server. Each test sets the content, starts the view model,
 * changes server fields and waits for the matching text. The waiting is needed because syncing
 * runs off the main thread and the main looper has to be idled by hand. The tests cover the order
 * of cached and synced content, topic filtering, a guide's rendered blocks with file and video
 * actions, and the offline and failed states with retry.
 */
package org.galralix.app.library

import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.core.view.children
import androidx.media3.ui.PlayerView
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.galralix.app.R
import org.galralix.core.ui.theme.GalraLixTheme
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
class LibraryScreensTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()
    /**
     * Built before the test runs; its server stays up until tearDown.
     */
    private val f = LibraryFixture()
    private val server = f.server
    private val viewModel = f.viewModel()

    @After
    fun tearDown() = server.web.shutdown()

    /**
     * Resolves an app string, applying any format arguments.
     */
    private fun text(id: Int, vararg args: Any) = f.context.getString(id, *args)

    /**
     * The content is set before start, so the first states the view model emits are already
     * observed.
     */
    private fun show() {
        rule.setContent { GalraLixTheme { LibraryRoute(viewModel) } }
        viewModel.start()
    }

    /**
     * Makes up to 500 tries, each one idling the looper, advancing one 16ms frame and sleeping
     * 10ms, which is about 5 seconds of waiting. Substring matching lets a formatted message be
     * found by its fixed part. On timeout it fails with the awaited text as the message.
     */
    private fun await(text: String) {
        repeat(500) {
            if (rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()) return
            shadowOf(Looper.getMainLooper()).idle()
            rule.mainClock.advanceTimeBy(16)
            Thread.sleep(10)
        }
        fail(text)
    }

    /**
     * Scrolls the node into view before clicking, since it may lie outside the visible part of a
     * scrolling list.
     */
    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    /**
     * Searches the view tree depth first and returns the first PlayerView found.
     */
    private fun playerView(view: View): PlayerView? =
        view as? PlayerView ?: (view as? ViewGroup)?.children?.firstNotNullOfOrNull { playerView(it) }

    @Test
    fun firstSyncShowsTheGuidesAfterCachedContent() {
        // A first refresh fills the cache with the old title before the screen opens.
        f.refresh()
        server.title = "Servo mk2"
        val gate = CountDownLatch(1)
        // Holds the view model's fetch on the server thread for up to 10 seconds. This lets the
        // cached guide and the syncing label be seen before the new content arrives.
        server.onFetch = { gate.await(10, TimeUnit.SECONDS) }
        show()
        await("Servo setup")
        await(text(R.string.library_syncing))
        gate.countDown()
        await("Servo mk2")
        await(text(R.string.library_saved, ""))
    }

    @Test
    fun topicChipsFilterTheGuides() {
        show()
        await("Wheel care")
        // Rovers keeps only the rover guide, Drones has no guides and shows the empty-topic text,
        // and All brings back the full list.
        rule.onNodeWithText("Rovers").performClick()
        rule.onNodeWithText("Servo setup").assertDoesNotExist()
        rule.onNodeWithText("Wheel care").assertExists()
        rule.onNodeWithText("Drones").performClick()
        rule.onNodeWithText(text(R.string.library_no_topic_guides)).assertExists()
        rule.onNodeWithText(text(R.string.library_all)).performClick()
        rule.onNodeWithText("Servo setup").assertExists()
    }

    @Test
    fun guidePageShowsItsBlocksAndBackReturns() {
        show()
        await("Servo setup")
        click("Servo setup")
        // Texts that each block type renders: the section path, summary, heading, joined paragraph
        // runs, list items, captions, specs, numbered step, checklist box and safety callout.
        listOf(
            "Basics / Motors", "Wire a servo", "Parts", "Use a bold red wire", "Cut", "Strip", "The arm", "Demo clip",
            "Torque", "2 Nm", "1. Mount", "Screw it down", "☐ Battery off", text(R.string.library_callout_safety),
            "Motors heat up",
        ).forEach { rule.onNodeWithText(it).assertExists() }
        click("Datasheet")
        // The file block opens the asset with ACTION_VIEW, its mime type and a content URI from
        // the app's FileProvider.
        val intent = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "application/pdf", intent.action to intent.type)
        assertEquals("${f.context.packageName}.fileprovider", intent.data?.authority)
        // From here on, Robolectric starts only activities that resolve, and none handles the
        // file, so the second click must show the no-app toast.
        shadowOf(f.context as Application).checkActivities(true)
        click("Datasheet")
        assertEquals(text(R.string.library_no_app_for_file), ShadowToast.getTextOfLatestToast())
        // The video is found by its content description; after idling, a PlayerView in the window
        // must have a player attached.
        rule.onNodeWithContentDescription(text(R.string.library_play_video)).performScrollTo().performClick()
        rule.waitForIdle()
        assertNotNull(playerView(rule.activity.window.decorView)?.player)
        rule.onNodeWithContentDescription(text(R.string.library_back)).performScrollTo().performClick()
        await("Wheel care")
        click("Servo setup")
        rule.onNodeWithText("Wheel care").assertDoesNotExist()
        // System back must leave the guide as well, just like the on-screen back button.
        rule.activity.onBackPressedDispatcher.onBackPressed()
        await("Wheel care")
    }

    @Test
    fun offlineAndFailedShowTheirStatesAndRetrySyncs() {
        // -1 drops connections and 500 returns server errors. With no content the screen shows
        // full-page offline and failed states; with content it shows only inline messages. Retry
        // recovers from both.
        server.failWith = -1
        show()
        await(text(R.string.library_empty_offline_title))
        server.failWith = 500
        click(text(R.string.library_retry))
        await(text(R.string.library_empty_failed_title))
        server.failWith = 0
        click(text(R.string.library_retry))
        await("Servo setup")
        server.failWith = -1
        viewModel.refresh()
        await(text(R.string.library_offline))
        server.failWith = 500
        viewModel.refresh()
        await(text(R.string.library_failed_inline))
        server.failWith = 0
        click(text(R.string.library_retry))
        await(text(R.string.library_saved, ""))
    }
}
