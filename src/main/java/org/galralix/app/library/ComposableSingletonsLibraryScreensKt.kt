/*
 * Keeps four composable lambdas as properties of one object, so library screens can pass the same
 * instances instead of building new ones. Two take a LazyItemScope receiver and serve as lazy list
 * item content: an empty-topic message and a divider. The other two draw the back and play-video
 * icons. The message and both icons read their text from string resources and their colours from
 * the app theme while composing, so they follow the current locale and theme.
 */
package org.galralix.app.library

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import org.galralix.app.R
import org.galralix.core.ui.theme.appColors

@Suppress("MagicNumber", "TopLevelPropertyNaming")
object ComposableSingletonsLibraryScreensKt {
    /**
     * The LazyItemScope receiver lets this be passed straight as a lazy list item block, although
     * no scope members are used.
     */
    val noTopicGuidesText: @Composable (LazyItemScope.() -> Unit) = {
        Text(
            text = stringResource(R.string.library_no_topic_guides),
            modifier = Modifier.padding(Gutter),
            color = MaterialTheme.appColors.textSecondary
        )
    }
    val dividerItem: @Composable (LazyItemScope.() -> Unit) = {
        Divider()
    }
    /**
     * The AutoMirrored icon flips in right-to-left layouts, and the content description gives
     * screen readers a label.
     */
    val backIcon: @Composable (() -> Unit) = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = stringResource(R.string.library_back),
            tint = MaterialTheme.appColors.textPrimary
        )
    }
    /**
     * Fixed at 32 dp and tinted with the primary button text colour.
     */
    val playVideoIcon: @Composable (() -> Unit) = {
        Icon(
            imageVector = Icons.Filled.PlayArrow,
            contentDescription = stringResource(R.string.library_play_video),
            modifier = Modifier.size(32.dp),
            tint = MaterialTheme.appColors.primaryButtonText
        )
    }
}
