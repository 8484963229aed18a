/*
 * Robolectric tests that launch the main activity as a real Activity, with a signed-in user
 * already stored in CorePreferences. The first test checks the start state: the library fragment
 * in the container, its view model in the store, and which tab is selected. The second goes to the
 * profile, logs out, and waits until the user's saved library files are gone and the session is
 * cleared.
 */
package org.galralix.app

import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isNotSelected
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.security.MessageDigest
import org.galralix.app.library.LibraryFragment
import org.galralix.app.library.LibraryViewModel
import org.galralix.core.data.storage.CorePreferences
import org.galralix.core.domain.model.User
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.galralix.profile.R as ProfileR

@RunWith(AndroidJUnit4::class)
class AppActivityTest {
    /**
     * An empty rule, because ActivityScenario launches the activity; the rule is used only to find
     * and act on its Compose nodes.
     */
    @get:Rule
    val compose = createEmptyComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val preferences = CorePreferences(context)

    /**
     * Stores a token and a user before each test, so the activity launches with an existing
     * session.
     */
    @Before
    fun signIn() {
        preferences.accessToken = "lms-token"
        preferences.user = User("learner", "Lee Learner")
    }

    @Test
    fun startsOnLibraryTabWithProfileTabBeside() {
        ActivityScenario.launch(AppActivity::class.java).onActivity { activity ->
            assertTrue(activity.supportFragmentManager.findFragmentById(R.id.container) is LibraryFragment)
            // ViewModelStore exposes only keys, so each key's stored model is checked for its
            // type.
            val store = activity.viewModelStore
            assertTrue(store.keys().any { store[it] is LibraryViewModel })
        }
        compose.onNode(hasText(context.getString(R.string.library_tab)) and isSelected()).assertIsDisplayed()
        compose.onNode(hasText(context.getString(R.string.app_navigation_profile)) and isNotSelected())
            .assertIsDisplayed()
    }

    @Test
    fun logOutClearsSessionAndLibraryFiles() {
        // The per-user directory name is the first 24 hex characters (12 bytes) of the SHA-256 of
        // the username, with each byte written as two lowercase hex digits. This puts the test
        // file in the directory that logging out is expected to remove.
        val userDir = MessageDigest.getInstance("SHA-256").digest("learner".toByteArray())
            .joinToString("") { "%02x".format(it) }.take(24)
        val saved = File(context.filesDir, "robotics-library/$userDir/current/snapshot.json")
        saved.parentFile!!.mkdirs()
        saved.writeText("{}")
        ActivityScenario.launch(AppActivity::class.java)
        compose.onNodeWithText(context.getString(R.string.app_navigation_profile)).performClick()
        compose.onNodeWithText("Lee Learner").assertIsDisplayed()
        compose.onNodeWithText(context.getString(ProfileR.string.profile_logout)).performClick()
        // The main looper is paused under Robolectric, so each poll runs its pending tasks. The
        // wait ends when the file is deleted, or fails after 5 seconds.
        compose.waitUntil(5_000) {
            shadowOf(Looper.getMainLooper()).idle()
            !saved.exists()
        }
        // Checked only after the files are gone: logging out must also drop the stored user and
        // reset the stored token.
        assertNull(preferences.user)
        assertEquals("", preferences.accessToken)
    }
}
