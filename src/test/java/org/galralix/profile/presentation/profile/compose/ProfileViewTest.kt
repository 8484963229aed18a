/*
 * Renders ProfileView with the ProfileMocks account. It checks that the name and username show and
 * that the course-dates and logout clicks reach their callbacks in that order. It then checks that
 * switching the window type from Compact to Medium at run time makes the logout control narrower.
 */
package org.galralix.profile.presentation.profile.compose

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.galralix.foundation.presentation.WindowSize
import org.galralix.foundation.presentation.WindowType
import org.galralix.profile.ProfileMocks
import org.galralix.profile.R
import org.galralix.profile.presentation.profile.ProfileUIState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
class ProfileViewTest {
    @get:Rule
    val compose = createComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val logout = context.getString(R.string.profile_logout)
    /**
     * This is Compose state, so setting it after show() recomposes the content already set. It
     * feeds both dimensions of WindowSize.
     */
    private var type by mutableStateOf(WindowType.Compact)
    private val clicks = mutableListOf<String>()

    private fun show() = compose.setContent {
        ProfileView(
            windowSize = WindowSize(type, type),
            uiState = ProfileUIState.Data(ProfileMocks.account),
            snackBarHostState = null,
            isUserProfile = true,
            onCourseDatesClick = { clicks += "dates" },
            onLogoutClick = { clicks += "logout" },
        )
    }

    @Test
    fun showsAccountAndFiresActions() {
        show()
        compose.onNodeWithText(ProfileMocks.account.name).assertIsDisplayed()
        compose.onNodeWithText(ProfileMocks.account.username).assertIsDisplayed()
        compose.onNodeWithText(context.getString(R.string.profile_course_dates)).performClick()
        compose.onNodeWithText(logout).performClick()
        assertEquals(listOf("dates", "logout"), clicks)
    }

    @Test
    @Config(qualifiers = "w700dp-h900dp")
    fun mediumWindowIsNarrowerThanCompact() {
        show()
        // This is the width in pixels of the logout node's bounds, read from the semantics tree.
        val compact = compose.onNodeWithText(logout).fetchSemanticsNode().size.width
        // The state changes once the UI is idle. The next node lookup waits for the recomposition
        // before measuring.
        compose.runOnIdle { type = WindowType.Medium }
        val medium = compose.onNodeWithText(logout).fetchSemanticsNode().size.width
        assertTrue("$medium < $compact", medium < compact)
    }
}
