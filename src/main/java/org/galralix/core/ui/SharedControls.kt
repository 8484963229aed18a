/*
 * Shared Compose pieces used across screens: a title bar with a settings button, a single-line
 * text field that keeps its own text, a connection-error panel with a reload button, a pill-shaped
 * tab row driven by a pager, and an empty-content placeholder. None of them hold app state except
 * the text field's value. They report clicks and edits through callbacks, and the caller decides
 * what changes. Every colour is read from MaterialTheme.appColors, so inside GalraLixTheme these
 * follow light or dark mode, and outside it they fall back to the light palette.
 */
package org.galralix.core.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.galralix.core.R
import org.galralix.core.ui.theme.appColors

// Not named ComposeCommon.kt: the first commit's ComposableSingletons.ComposeCommonKt already takes the
// JVM class name the Compose compiler would give that file's lambda singletons.

/** One tab of a [RoundTabsBar]. */
interface TabItem {
    /**
     * The label drawn on the tab's pill, shown as it is.
     */
    val title: String
}

/**
 * A TabItem whose title is always the fixed text "Tab".
 */
val mockTab = object : TabItem {
    override val title = "Tab"
}

/**
 * A full-width bar at least 56dp tall. The title has weight 1, so it takes all the width the
 * settings button leaves. A long title is therefore cut to one line with an ellipsis and never
 * pushes the button off the bar.
 */
@Composable
fun MainScreenToolbar(title: String, onSettingsClick: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp).padding(start = 16.dp, end = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = title,
            modifier = Modifier.weight(1f),
            color = MaterialTheme.appColors.textPrimary,
            style = MaterialTheme.typography.titleLarge,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // The icon content comes from a shared lambda in ComposableSingletons.ComposeCommonKt, and
        // the click goes straight to onSettingsClick.
        IconButton(onClick = onSettingsClick, content = ComposableSingletons.ComposeCommonKt.settingsIcon)
    }
}

/** Keeps its own text; [keyboardActions] gets the focus manager when the IME's Done is pressed. */
@Composable
fun GalraLixOutlinedTextField(
    modifier: Modifier = Modifier,
    label: String,
    keyboardActions: (FocusManager) -> Unit,
    onValueChanged: (String) -> Unit,
) {
    // The text lives here, not with the caller. It starts empty and survives recomposition and
    // saved-state restore through rememberSaveable. The caller can neither pre-fill nor clear it;
    // onValueChanged only reports each edit after the local value has been updated.
    var value by rememberSaveable { mutableStateOf("") }
    // This is read during composition because the Done callback runs outside composition and
    // cannot read composition locals itself.
    val focusManager = LocalFocusManager.current
    val colors = MaterialTheme.appColors
    // singleLine together with ImeAction.Done gives the keyboard a Done key, which fires
    // keyboardActions. Only the text, border and label colours are set here; every other colour
    // keeps the Material default.
    OutlinedTextField(
        value = value,
        onValueChange = {
            value = it
            onValueChanged(it)
        },
        modifier = modifier,
        label = { Text(label) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
        keyboardActions = KeyboardActions(onDone = { keyboardActions(focusManager) }),
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = colors.textPrimary,
            unfocusedTextColor = colors.textPrimary,
            focusedBorderColor = colors.primary,
            focusedLabelColor = colors.textAccent,
            unfocusedLabelColor = colors.textSecondary,
        ),
    )
}

/**
 * A centred message with a reload button below it, 16dp apart. It fills the width but not the
 * height, so the caller decides where it sits vertically.
 */
@Composable
fun ConnectionErrorView(onReloadClick: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text(
            text = stringResource(R.string.core_connection_error),
            color = MaterialTheme.appColors.textPrimary,
            style = MaterialTheme.typography.bodyLarge,
            textAlign = TextAlign.Center,
        )
        OutlinedButton(onClick = onReloadClick) {
            ComposableSingletons.ComposeCommonKt.reloadIcon()
            Spacer(Modifier.width(8.dp))
            Text(text = stringResource(R.string.core_reload), color = MaterialTheme.appColors.primary)
        }
    }
}

/** The pager's current page is the selected tab, kept in view; a click reports the tab's index. */
@Composable
fun RoundTabsBar(
    items: List<TabItem>,
    pagerState: PagerState,
    rowState: LazyListState,
    onTabClicked: (Int) -> Unit,
) {
    // The pager owns the selection, not this row. A click only reports the index, and the
    // highlight moves only after the caller changes the pager's page.
    val selected = pagerState.currentPage
    // The effect is keyed by the page, so each page change restarts it. That cancels any scroll
    // still running and scrolls the newly selected tab into view. Example: moving from page 2 to
    // page 5 scrolls tab 5 to the start of the row, or as far as the row can scroll.
    LaunchedEffect(selected) {
        rowState.animateScrollToItem(selected)
    }
    val colors = MaterialTheme.appColors
    LazyRow(
        state = rowState,
        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Tabs are matched to pages by list position, so items must be in the same order as the
        // pager's pages.
        itemsIndexed(items) { index, item ->
            val isSelected = index == selected
            // The modifier order matters. clip comes before background so the fill is round.
            // selectable comes before padding so the whole pill, padding included, is the touch
            // target. Role.Tab and the selected flag are exposed to accessibility services and to
            // test matchers such as isSelected.
            Text(
                text = item.title,
                color = if (isSelected) colors.primaryButtonText else colors.textPrimary,
                style = MaterialTheme.typography.labelLarge,
                modifier = Modifier
                    .clip(CircleShape)
                    .background(if (isSelected) colors.primary else Color.Transparent)
                    .border(1.dp, colors.primary, CircleShape)
                    .selectable(selected = isSelected, role = Role.Tab) { onTabClicked(index) }
                    .padding(horizontal = 16.dp, vertical = 8.dp),
            )
        }
    }
}

/**
 * Fills all the space it is given and centres a 72dp icon above the message, with 16dp between
 * them.
 */
@Composable
fun NoContentScreen(noContentText: String, painter: Painter) {
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // contentDescription is null, so accessibility services skip the icon and read only the
        // message.
        Icon(
            painter = painter,
            contentDescription = null,
            modifier = Modifier.size(72.dp),
            tint = MaterialTheme.appColors.textSecondary,
        )
        Spacer(Modifier.size(16.dp))
        Text(
            text = noContentText,
            color = MaterialTheme.appColors.textPrimary,
            style = MaterialTheme.typography.titleMedium,
            textAlign = TextAlign.Center,
        )
    }
}
