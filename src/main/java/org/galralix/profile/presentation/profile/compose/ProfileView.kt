/*
 * Renders the profile screen from a ProfileUIState: the account's name and username, and, when the
 * profile is the user's own, a course-dates button and a log-out button. It holds no state and
 * makes no choices beyond layout. Every click goes back through the two callbacks, and an optional
 * SnackbarHostState lets the caller show messages in the same Scaffold.
 */
package org.galralix.profile.presentation.profile.compose

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import org.galralix.core.ui.theme.appColors
import org.galralix.foundation.presentation.WindowSize
import org.galralix.foundation.presentation.WindowType
import org.galralix.profile.R
import org.galralix.profile.presentation.profile.ProfileUIState

/**
 * The account's name and username, full width on a compact window and in a narrower centred
 * column otherwise; the user's own profile adds the course-dates and log-out actions.
 */
@Composable
fun ProfileView(
    windowSize: WindowSize,
    uiState: ProfileUIState,
    snackBarHostState: SnackbarHostState?,
    isUserProfile: Boolean,
    onCourseDatesClick: () -> Unit,
    onLogoutClick: () -> Unit,
) {
    // Compact windows use the full width; wider ones keep the column readable.
    val width =
        if (windowSize.width == WindowType.Compact) Modifier else Modifier.widthIn(max = 480.dp)
    // With a null SnackbarHostState the snackbar slot stays empty. The Scaffold's inner padding is
    // applied to the Box so the content clears the Scaffold's bars.
    Scaffold(snackbarHost = { snackBarHostState?.let { SnackbarHost(it) } }) { padding ->
        Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.TopCenter) {
            // The width cap is applied before fillMaxWidth. On wider windows the column therefore
            // fills up to 480dp and the TopCenter Box centres it; on compact windows it fills the
            // whole width. The 24dp padding sits inside that width.
            Column(
                modifier = width.fillMaxWidth().padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The when is exhaustive over the sealed state, so a new ProfileUIState subclass
                // will not compile until it is handled here.
                when (uiState) {
                    is ProfileUIState.Data -> {
                        Text(
                            text = uiState.account.name,
                            style = MaterialTheme.typography.headlineSmall,
                            color = MaterialTheme.appColors.textPrimary,
                        )
                        Text(
                            text = uiState.account.username,
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.appColors.textSecondary,
                        )
                    }
                }
                if (isUserProfile) {
                    // This spacer adds to the 8dp column spacing on both sides, so the gap from
                    // the username to the first button is 8 + 16 + 8 = 32dp. The two buttons stay
                    // 8dp apart.
                    Spacer(Modifier.height(16.dp))
                    OutlinedButton(onClick = onCourseDatesClick, Modifier.fillMaxWidth()) {
                        Text(
                            text = stringResource(R.string.profile_course_dates),
                            color = MaterialTheme.appColors.textAccent,
                        )
                    }
                    // Filled with the palette's primary colour. The label takes contentColor,
                    // which is why the Text below sets no colour of its own.
                    Button(
                        onClick = onLogoutClick,
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = MaterialTheme.appColors.primary,
                            contentColor = MaterialTheme.appColors.primaryButtonText,
                        ),
                    ) {
                        Text(stringResource(R.string.profile_logout))
                    }
                }
            }
        }
    }
}
