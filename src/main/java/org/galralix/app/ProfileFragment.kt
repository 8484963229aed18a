/*
 * Shows the stored user's own profile and handles logout. onCreateView fixes the window size
 * classes from the current configuration once. It then hosts ProfileView in a ComposeView whose
 * composition ends with the fragment's view. The user is copied from CorePreferences into
 * remembered state. Logout clears the preferences, sets that state to null so the profile
 * disappears at once, and sends LogoutEvent through AppNotifier. With no stored user, the tab
 * draws nothing.
 */
package org.galralix.app

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import org.galralix.core.data.storage.CorePreferences
import org.galralix.core.system.notifier.app.AppNotifier
import org.galralix.core.system.notifier.app.LogoutEvent
import org.galralix.core.ui.theme.GalraLixTheme
import org.galralix.foundation.presentation.WindowSize
import org.galralix.foundation.presentation.WindowType
import org.galralix.profile.presentation.profile.ProfileUIState
import org.galralix.profile.presentation.profile.compose.ProfileView
import org.koin.android.ext.android.inject

/** The Profile tab: the signed-in user's own profile. */
class ProfileFragment : Fragment() {
    private val preferences: CorePreferences by inject()
    private val appNotifier: AppNotifier by inject()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Medium from 600dp of width and 480dp of height.
        fun type(dp: Int, medium: Int) = if (dp >= medium) WindowType.Medium else WindowType.Compact
        // For example, a 411 by 891 dp screen is Compact in width (below 600) and Medium in height
        // (891 is at least 480).
        val configuration = resources.configuration
        val windowSize = WindowSize(
            width = type(configuration.screenWidthDp, 600),
            height = type(configuration.screenHeightDp, 480),
        )
        return ComposeView(requireContext()).apply {
            // Ties disposal to the fragment's view lifecycle rather than to the ComposeView
            // detaching from its window.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                // This is state rather than a plain read, so logout can hide the profile by
                // setting it to null.
                var user by remember { mutableStateOf(preferences.user) }
                GalraLixTheme {
                    user?.let {
                        // Logout order matters: the preferences are cleared before the event goes
                        // out, so collectors of LogoutEvent find no tokens and no user. The event
                        // is sent in lifecycleScope because send suspends.
                        ProfileView(
                            windowSize = windowSize,
                            uiState = ProfileUIState.Data(it),
                            snackBarHostState = remember { SnackbarHostState() },
                            isUserProfile = true,
                            // Course dates have no screen in this app.
                            onCourseDatesClick = {},
                            onLogoutClick = {
                                preferences.clear()
                                user = null
                                lifecycleScope.launch { appNotifier.send(LogoutEvent) }
                            },
                        )
                    }
                }
            }
        }
    }
}
