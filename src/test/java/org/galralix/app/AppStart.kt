/*
 * Runs the whole app start on a fixed screen size and waits for the library view model to finish
 * its first sync. It then records the library tab and the profile tab, printing every semantics
 * text and saving a PNG of the window for each.
 */
package org.galralix.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.galralix.app.library.LibraryViewModel
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start in its host: Robolectric creates the Application and launches the launcher
 * activity as Android would. Needs the stand-in servers (README); not part of `mvn test`, run it
 * with `mvn test -Dtest=AppStart`. Prints each tab's text and saves target/screenshots/<tab>.png.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class AppStart {
    @get:Rule
    val rule = createAndroidComposeRule<AppActivity>()

    @Test
    fun start() {
        val viewModel = rule.activity.getViewModel<LibraryViewModel>()
        // Polls for at most 60 seconds until the library has content and no sync is running. On
        // timeout it records whatever is on screen instead of failing.
        val deadline = System.currentTimeMillis() + 60_000
        // Sign-in and the library sync run on background threads; the main looper is paused.
        while (System.currentTimeMillis() < deadline &&
            (viewModel.state.value.content == null || viewModel.state.value.status is LibraryViewModel.Status.Syncing)
        ) {
            idle()
            Thread.sleep(100)
        }
        show("library")
        rule.onNodeWithText(rule.activity.getString(R.string.app_navigation_profile)).performClick()
        idle()
        show("profile")
    }

    /**
     * Runs pending main-looper tasks, then advances the Compose test clock by one 16ms frame so
     * recompositions and animations can progress.
     */
    private fun idle() {
        shadowOf(Looper.getMainLooper()).idle()
        rule.mainClock.advanceTimeBy(16)
    }

    private fun show(tab: String) {
        println("=== $tab tab")
        // Every root, popups and dialogs included, is walked depth first.
        rule.onAllNodes(isRoot()).fetchSemanticsNodes().forEach { print(it) }
        val view = rule.activity.window.decorView
        // The bitmap is sized from the laid-out decor view; with native graphics mode, drawing
        // puts real pixels into it.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/screenshots/$tab.png").apply { parentFile?.mkdirs() }
        // PNG is lossless, so the quality value of 100 has no effect.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${file.absolutePath}")
    }

    /**
     * Prints the node's texts, then its children's texts, recursively. A node can hold several
     * texts, and each is printed on its own line.
     */
    private fun print(node: SemanticsNode) {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { println(it.text) }
        node.children.forEach { print(it) }
    }
}
