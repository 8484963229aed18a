/*
 * Runs the app's single screen: the chosen tab's fragment sits in the container, with a Compose
 * bottom bar below it. onCreate takes one of three paths. After recreation it rebuilds only the
 * bar. With a stored user it starts at once. Otherwise it signs in off the main thread and starts
 * once the activity is started. The selected tab id is Compose state, so the bar redraws when
 * select changes it, and it is saved across recreation. start must run showTabs before select so
 * the bar exists when the first screen is shown.
 */
package org.galralix.app

import android.os.Bundle
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.commit
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.withStarted
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.galralix.app.library.LibraryFragment
import org.galralix.auth.SignInStandIn
import org.galralix.core.data.storage.CorePreferences
import org.galralix.core.ui.theme.GalraLixTheme
import org.koin.android.ext.android.get

/** The launcher: the current tab's screen above a bottom bar with the Library and Profile tabs. */
class AppActivity : FragmentActivity() {
    /**
     * Tab reads this during composition, so each change made through select moves the highlight. A
     * fresh launch begins on the Library tab.
     */
    private var selected by mutableIntStateOf(R.id.fragmentLibrary)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_app)
        if (savedInstanceState != null) {
            // The fragment manager has restored the shown screen itself.
            selected = savedInstanceState.getInt(SELECTED_TAB, selected)
            // select is not called here because a new replace would throw away the fragment that
            // was just restored.
            showTabs()
        } else if (get<CorePreferences>().user != null) {
            start()
        } else {
            // The sign-in screens are not in this app: the stand-in signs in first, and the tabs
            // follow whether or not it succeeded.
            val signIn = SignInStandIn(get(), get(), get())
            lifecycleScope.launch {
                // runCatching swallows any sign-in failure, so start always follows.
                // Dispatchers.IO keeps the network work off the main thread.
                withContext(Dispatchers.IO) { runCatching { signIn.signIn() } }
                // withStarted waits until the lifecycle is at least STARTED. This keeps select's
                // fragment commit from running after state is saved, where a commit throws.
                withStarted { start() }
            }
        }
    }

    /**
     * Only used on a fresh start. Here selected still holds its default, so the Library screen is
     * shown.
     */
    private fun start() {
        showTabs()
        select(selected)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(SELECTED_TAB, selected)
    }

    private fun showTabs() {
        findViewById<ComposeView>(R.id.bottom_nav_view)!!.setContent {
            GalraLixTheme {
                NavigationBar {
                    Tab(
                        R.id.fragmentLibrary,
                        R.string.library_tab,
                        R.drawable.app_ic_library_fill,
                        R.drawable.app_ic_library_outline,
                    )
                    Tab(
                        R.id.fragmentProfile,
                        R.string.app_navigation_profile,
                        R.drawable.app_ic_profile_fill,
                        R.drawable.app_ic_profile_outline,
                    )
                }
            }
        }
    }

    /**
     * Draws one bar item, using the filled icon when its id equals selected and the outline icon
     * otherwise. The selected icon and text share bottom_nav_color. A click on the tab already
     * shown does nothing, so that screen is not rebuilt.
     */
    @Composable
    private fun RowScope.Tab(id: Int, label: Int, selectedIcon: Int, icon: Int) {
        val isSelected = selected == id
        val color = colorResource(R.color.bottom_nav_color)
        NavigationBarItem(
            selected = isSelected,
            onClick = { if (!isSelected) select(id) },
            icon = { Icon(painterResource(if (isSelected) selectedIcon else icon), null) },
            label = { Text(stringResource(label)) },
            colors = NavigationBarItemDefaults.colors(
                selectedIconColor = color,
                selectedTextColor = color,
            ),
        )
    }

    /**
     * Every call builds a new fragment, so the tab's earlier screen state is lost. Any id other
     * than fragmentProfile gives LibraryFragment.
     */
    private fun select(id: Int) {
        selected = id
        supportFragmentManager.commit {
            val screen = if (id == R.id.fragmentProfile) ProfileFragment() else LibraryFragment()
            replace(R.id.container, screen)
        }
    }

    private companion object {
        const val SELECTED_TAB = "selected_tab"
    }
}
