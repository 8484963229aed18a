/*
 * Keeps a fixed set of composable lambdas as properties of one nested singleton, so each instance
 * is created once and then reused wherever it is read. Some draw sample screens or widgets, and
 * the rest are icon slots. Each one is built by composableLambdaInstance with its own constant key
 * and tracked set to false, then cast to the slot's function type. All of them are created
 * together the first time ComposeCommonKt is touched. Because they are vars, replacing one changes
 * what every later reader gets.
 */
package org.galralix.core.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.ManageAccounts
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import org.galralix.core.R
import org.galralix.core.ui.theme.appColors

// Shared composable lambda singletons used by ComposeCommon.
@Suppress("UNCHECKED_CAST")
object ComposableSingletons {
    /**
     * Being internal keeps these slots visible only inside this module.
     */
    internal object ComposeCommonKt {
        /**
         * Keys stay distinct across this object. The cast narrows the returned lambda to the slot's
         * function type, which is why unchecked casts are suppressed above.
         */
        internal var toolbarSample: @Composable () -> Unit = composableLambdaInstance(
            key = -2074724122,
            tracked = false,
            block = @Composable {
                // The trailing lambda is empty, so the toolbar is drawn with a no-op callback.
                MainScreenToolbar(title = "Title") {}
            },
        ) as @Composable () -> Unit
        internal var textFieldSample: @Composable () -> Unit = composableLambdaInstance(
            key = 1223992817,
            tracked = false,
            block = @Composable {
                // Both handlers are empty lambdas, so this sample reacts to nothing that is typed
                // or submitted.
                GalraLixOutlinedTextField(
                    modifier = Modifier.fillMaxWidth(),
                    label = "GalraLixOutlinedTextField",
                    keyboardActions = {},
                    onValueChanged = {},
                )
            },
        ) as @Composable () -> Unit
        internal var connectionErrorSample: @Composable () -> Unit = composableLambdaInstance(
            key = 1439613610,
            tracked = false,
            block = @Composable {
                // The trailing lambda given to the error view is empty, so its action does nothing
                // in this sample.
                ConnectionErrorView {}
            },
        ) as @Composable () -> Unit
        internal var closeIcon: @Composable () -> Unit = composableLambdaInstance(
            key = -193271491,
            tracked = false,
            block = @Composable {
                // A null contentDescription marks the icon as decorative, so accessibility
                // services skip it. The 16dp end padding spaces it from whatever follows.
                Icon(
                    imageVector = Icons.Filled.Close,
                    contentDescription = null,
                    modifier = Modifier.padding(end = 16.dp),
                    tint = MaterialTheme.appColors.onSurface,
                )
            },
        ) as @Composable () -> Unit
        /**
         * This slot builds the same icon as closeIcon but under its own key, so the two remain
         * separate instances.
         */
        internal var secondCloseIcon: @Composable () -> Unit = composableLambdaInstance(
            key = -1338492422,
            tracked = false,
            block = @Composable {
                Icon(
                    imageVector = Icons.Filled.Close,
                    contentDescription = null,
                    modifier = Modifier.padding(end = 16.dp),
                    tint = MaterialTheme.appColors.onSurface,
                )
            },
        ) as @Composable () -> Unit
        internal var reloadIcon: @Composable () -> Unit = composableLambdaInstance(
            key = -375444536,
            tracked = false,
            block = @Composable {
                // The icon is a drawable resource held to a 20dp square and tinted with the
                // theme's primary color.
                Icon(
                    painter = painterResource(id = R.drawable.core_ic_reload),
                    contentDescription = null,
                    modifier = Modifier.size(size = 20.dp),
                    tint = MaterialTheme.appColors.primary,
                )
            },
        ) as @Composable () -> Unit

        internal var settingsIcon: @Composable () -> Unit = composableLambdaInstance(
            key = -339077059,
            tracked = false,
            block = @Composable {
                // The content description is resolved from a string resource during composition,
                // so it follows the current locale, unlike the unlabeled close icons.
                Icon(
                    imageVector = Icons.Default.ManageAccounts,
                    tint = MaterialTheme.appColors.textAccent,
                    contentDescription = stringResource(R.string.core_accessibility_settings),
                )
            },
        ) as @Composable () -> Unit
        /**
         * This slot has the same content as settingsIcon but a distinct key, so each has its own
         * instance.
         */
        internal var secondSettingsIcon: @Composable () -> Unit = composableLambdaInstance(
            key = -10369196,
            tracked = false,
            block = @Composable {
                Icon(
                    imageVector = Icons.Default.ManageAccounts,
                    tint = MaterialTheme.appColors.textAccent,
                    contentDescription = stringResource(R.string.core_accessibility_settings),
                )
            },
        ) as @Composable () -> Unit
        internal var tabsBarSample: @Composable () -> Unit = composableLambdaInstance(
            key = -513992666,
            tracked = false,
            block = @Composable {
                // The same mockTab appears three times, giving the bar three tabs to lay out.
                val list = listOf(mockTab, mockTab, mockTab)
                val lazyListState = rememberLazyListState()
                // The page-count lambda returns 3, which matches the three list items, so each tab
                // has a pager page to map to.
                val pagerState = rememberPagerState {
                    3
                }
                // The pager and row states are remembered above, so they keep their position
                // across recompositions of this sample.
                RoundTabsBar(
                    items = list,
                    pagerState = pagerState,
                    rowState = lazyListState,
                    onTabClicked = { },
                )
            },
        ) as @Composable () -> Unit

        // Empty page content for the horizontal pager.
        internal var emptyPage: @Composable PagerScope.(Int) -> Unit = composableLambdaInstance(
            key = -123348486,
            tracked = false,
            block = @Composable fun PagerScope.(page: Int) {
            },
        // A plain `as` here checks the arity of the lambda instance (2 for ComposableLambda) against 4 and
        // throws when this object is first used; the cast through a list is unchecked.
        ).let { listOf(it) as List<@Composable PagerScope.(Int) -> Unit> }.first()

        /**
         * This sample shows the empty-state screen with fixed text.
         */
        internal var noContentSample: @Composable () -> Unit = composableLambdaInstance(
            key = -680298995,
            tracked = false,
            block = @Composable {
                // rememberVectorPainter keeps the same painter for the Info icon across
                // recompositions instead of building a new one each time.
                NoContentScreen(
                    noContentText = "No Content available",
                    painter = rememberVectorPainter(Icons.Filled.Info),
                )
            },
        ) as @Composable () -> Unit

        /**
         * This is the only close icon here with a fixed tint rather than a theme color.
         */
        internal var smallBlackCloseIcon: @Composable () -> Unit = composableLambdaInstance(
            key = 1831004607,
            tracked = false,
            block = @Composable {
                // Color.Black stays black whatever the theme is, and the 20dp size makes it
                // smaller than the padded close icons above.
                Icon(
                    imageVector = Icons.Filled.Close,
                    contentDescription = null,
                    modifier = Modifier.size(size = 20.dp),
                    tint = Color.Black,
                )
            },
        ) as @Composable () -> Unit
    }
}
