/*
 * Builds two ready-made composable lambdas that draw ProfileView in its Data state with the same
 * mock account, differing only in the window type used for both size dimensions. Each passes no
 * snackbar host, isUserProfile false and empty click handlers, so taps do nothing.
 */
package org.galralix.profile.presentation.profile.compose

import androidx.compose.runtime.Composable
import org.galralix.foundation.presentation.WindowSize
import org.galralix.foundation.presentation.WindowType
import org.galralix.profile.ProfileMocks
import org.galralix.profile.presentation.profile.ProfileUIState

/**
 * As properties of an object, each lambda is created once, on first access, and then reused.
 */
object ComposableSingletons {

    // Profile screen with mock account data on a compact window
    internal val compactPreview: @Composable () -> Unit = {
        ProfileView(
            windowSize = WindowSize(WindowType.Compact, WindowType.Compact),
            uiState = ProfileUIState.Data(ProfileMocks.account),
            snackBarHostState = null,
            isUserProfile = false,
            onCourseDatesClick = {},
            onLogoutClick = {}
        )
    }

    // Profile screen with mock account data on a medium window
    internal val mediumPreview: @Composable () -> Unit = {
        ProfileView(
            windowSize = WindowSize(WindowType.Medium, WindowType.Medium),
            uiState = ProfileUIState.Data(ProfileMocks.account),
            snackBarHostState = null,
            isUserProfile = false,
            onCourseDatesClick = {},
            onLogoutClick = {}
        )
    }

}
