/*
 * Renders the shared Compose controls under GalraLixTheme with Robolectric and checks what they
 * show and which callbacks they fire. Each test draws a control's sample and a live instance in
 * one Column, looks nodes up by text or content description, and clicks the live one. The last
 * test reads the theme's text and background colours under the night qualifier.
 */
package org.galralix.core.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.galralix.core.R
import org.galralix.core.ui.theme.GalraLixTheme
import org.galralix.core.ui.theme.appColors
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
class SharedControlsTest {
    @get:Rule
    val rule = createComposeRule()
    /**
     * These sample lambdas draw example controls. Each test places one above its live control, so
     * shared texts and descriptions appear twice.
     */
    private val singletons = ComposableSingletons.ComposeCommonKt
    private fun text(id: Int) = ApplicationProvider.getApplicationContext<android.content.Context>().getString(id)

    @Test
    fun toolbarShowsTitleAndSettingsButton() {
        var clicks = 0
        rule.setContent {
            GalraLixTheme {
                Column {
                    singletons.toolbarSample()
                    MainScreenToolbar(title = "Other") { clicks++ }
                }
            }
        }
        rule.onNodeWithText("Title").assertIsDisplayed()
        val settings = rule.onAllNodesWithContentDescription(text(R.string.core_accessibility_settings))
        // One settings button comes from the sample toolbar and one from MainScreenToolbar. The
        // Column puts the live one second, so index 1 is the one wired to clicks.
        settings.assertCountEquals(2)
        settings[1].performClick()
        assertEquals(1, clicks)
    }

    @Test
    fun textFieldReportsChangesAndImeAction() {
        val changes = mutableListOf<String>()
        var actions = 0
        rule.setContent {
            GalraLixTheme {
                Column {
                    singletons.textFieldSample()
                    GalraLixOutlinedTextField(label = "Name", keyboardActions = { actions++ }) { changes += it }
                }
            }
        }
        // The sample field shows its own name as text, which tells it apart from the live field
        // labelled Name.
        rule.onNodeWithText("GalraLixOutlinedTextField").assertIsDisplayed()
        val field = rule.onNodeWithText("Name")
        field.performTextInput("robot")
        field.assertTextContains("robot")
        field.performImeAction()
        // The trailing lambda receives each new value, and the last one is the full input.
        assertEquals("robot", changes.last())
        assertEquals(1, actions)
    }

    @Test
    fun connectionErrorShowsMessageAndReloads() {
        var reloads = 0
        rule.setContent {
            GalraLixTheme {
                Column {
                    singletons.connectionErrorSample()
                    ConnectionErrorView { reloads++ }
                }
            }
        }
        rule.onAllNodesWithText(text(R.string.core_connection_error))[0].assertIsDisplayed()
        // Index 1 is the reload button of the live ConnectionErrorView. Index 0 belongs to the
        // sample, whose clicks do not count.
        rule.onAllNodesWithText(text(R.string.core_reload))[1].performClick()
        assertEquals(1, reloads)
    }

    @Test
    fun tabsSelectPagerPageAndReportClicks() {
        var clicked = -1
        rule.setContent {
            GalraLixTheme {
                Column {
                    singletons.tabsBarSample()
                    RoundTabsBar(
                        items = listOf("A", "B", "C").map { object : TabItem { override val title = it } },
                        pagerState = rememberPagerState(initialPage = 2) { 3 },
                        rowState = rememberLazyListState(),
                        onTabClicked = { clicked = it },
                    )
                }
            }
        }
        // The sample bar has three tabs, all titled mockTab.title, with the first selected. The
        // live bar starts on page 2 of 3, so C is selected, and clicking A reports index 0.
        val mocks = rule.onAllNodesWithText(mockTab.title)
        mocks.assertCountEquals(3)
        mocks[0].assertIsSelected()
        mocks[1].assertIsNotSelected()
        rule.onNodeWithText("C").assertIsSelected()
        rule.onNodeWithText("A").assertIsNotSelected().performClick()
        assertEquals(0, clicked)
    }

    @Test
    fun noContentShowsText() {
        rule.setContent { GalraLixTheme { singletons.noContentSample() } }
        rule.onNodeWithText("No Content available").assertIsDisplayed()
    }

    @Test
    @Config(qualifiers = "night")
    fun darkThemeGivesLightTextOnDarkBackground() {
        var textColor = Color.Unspecified
        var background = Color.Unspecified
        rule.setContent {
            GalraLixTheme {
                textColor = MaterialTheme.appColors.textPrimary
                background = MaterialTheme.colorScheme.background
            }
        }
        // The colours are captured during composition, so the test waits for it to finish before
        // reading them. The night qualifier makes the theme use its dark colours, which are then
        // checked by luminance.
        rule.waitForIdle()
        assertTrue(textColor.luminance() > 0.5f && background.luminance() < 0.2f)
    }
}
