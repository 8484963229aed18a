/*
 * Draws the library in Compose from LibraryViewModel's UiState, and sends every action back
 * through refresh, selectTopic and openGuide. LibraryRoute shows either the guide list or one open
 * guide. The list page has a heading, a status line or empty state, topic chips and one row per
 * guide. The guide page draws each LibraryBlock by its kind. Images, videos and files are read
 * from content.assetFile. An image that is missing or cannot be decoded becomes a tinted box.
 */
package org.galralix.app.library

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color.parseColor
import android.net.Uri
import android.view.LayoutInflater
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.FileProvider
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import java.io.File
import java.text.DateFormat
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Date
import org.galralix.app.R
import org.galralix.app.databinding.LibraryPlayerViewBinding
import org.galralix.app.library.ComposableSingletonsLibraryScreensKt.backIcon
import org.galralix.app.library.ComposableSingletonsLibraryScreensKt.dividerItem
import org.galralix.app.library.ComposableSingletonsLibraryScreensKt.noTopicGuidesText
import org.galralix.app.library.ComposableSingletonsLibraryScreensKt.playVideoIcon
import org.galralix.app.library.LibraryViewModel.Status
import org.galralix.core.ui.theme.appColors

/**
 * Standard inset for page edges, rows and dividers.
 */
val Gutter = 16.dp

@Composable
fun Divider() {
    // Inset by Gutter on both sides so the line stays in step with row content. Drawn in
    // textSecondary at 20% opacity.
    HorizontalDivider(
        Modifier.padding(horizontal = Gutter),
        color = MaterialTheme.appColors.textSecondary.copy(alpha = 0.2f),
    )
}

@Composable
fun LibraryRoute(viewModel: LibraryViewModel) {
    val state by viewModel.state.collectAsState()
    val guide = state.openGuide
    val content = state.content
    // A guide page needs both openGuide and content; if openGuide is set while content is null,
    // the list shows instead. BackHandler is registered only while a guide is open, so system back
    // closes the guide there. On the list, back reaches the usual handling.
    if (guide != null && content != null) {
        BackHandler { viewModel.openGuide(null) }
        GuidePage(guide, content) { viewModel.openGuide(null) }
    } else {
        ListPage(state, viewModel)
    }
}

/**
 * One LazyColumn holds a header, then either the empty state alone, or the chips and guide rows.
 * Rows are keyed by guide id, so row state follows its guide when the filter changes the list.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun ListPage(state: LibraryViewModel.UiState, viewModel: LibraryViewModel) {
    val colors = MaterialTheme.appColors
    val type = MaterialTheme.typography
    val content = state.content
    LazyColumn(Modifier.fillMaxSize()) {
        item {
            Column(Modifier.padding(Gutter)) {
                Text(stringResource(R.string.library_eyebrow), color = colors.textAccent, style = type.labelLarge)
                Text(stringResource(R.string.library_title), color = colors.textPrimary, style = type.headlineMedium)
                // Only drawn when content exists; without content, EmptyState shows the status
                // instead.
                if (content != null) StatusLine(state.status, content, viewModel::refresh)
            }
        }
        if (content == null) {
            item { EmptyState(state.status, viewModel::refresh) }
            // Ends the list here, so chips and rows are never built without content.
            return@LazyColumn
        }
        item {
            FlowRow(Modifier.padding(horizontal = Gutter), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                val all = stringResource(R.string.library_all)
                // The All chip is selected when selectedTopic is null. Each topic chip passes its
                // slug, not its name, to selectTopic.
                FilterChip(state.selectedTopic == null, { viewModel.selectTopic(null) }, { Text(all) })
                content.snapshot.topics.forEach { topic ->
                    val selected = state.selectedTopic == topic.slug
                    FilterChip(selected, { viewModel.selectTopic(topic.slug) }, { Text(topic.name) })
                }
            }
        }
        // An empty guide list gets the single noTopicGuidesText item in place of rows.
        if (state.guides.isEmpty()) item(content = noTopicGuidesText)
        // A divider item goes before every row except the first. For example, 3 guides give 3 rows
        // and 2 dividers, 5 items in all.
        state.guides.forEachIndexed { index, guide ->
            if (index > 0) item(content = dividerItem)
            item(key = guide.id) {
                GuideRow(guide, content, state.topicName(guide.topic)) { viewModel.openGuide(guide) }
            }
        }
    }
}

/**
 * Picks one line of text by status. Idle shows savedAt, taken as epoch milliseconds, in the
 * device's default date and time style. Only Failed is drawn in the accent colour and gets a retry
 * button.
 */
@Composable
private fun StatusLine(status: Status, content: LibraryContent, retry: () -> Unit) {
    val colors = MaterialTheme.appColors
    // Syncing shows progress only once total is known. For example, done 3 and total 10 fill the
    // progress string with 3 and 10, while total 0 gives the plain syncing text.
    val text = when (status) {
        is Status.Syncing -> if (status.total > 0) {
            stringResource(R.string.library_syncing_progress, status.done, status.total)
        } else {
            stringResource(R.string.library_syncing)
        }
        Status.Offline -> stringResource(R.string.library_offline)
        Status.Failed -> stringResource(R.string.library_failed_inline)
        Status.Idle -> {
            val savedAt = DateFormat.getDateTimeInstance().format(Date(content.savedAt))
            stringResource(R.string.library_saved, savedAt)
        }
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(text, color = if (status == Status.Failed) colors.textAccent else colors.textSecondary)
        if (status == Status.Failed) TextButton(retry) { Text(stringResource(R.string.library_retry)) }
    }
}

/**
 * Shown only while there is no content. Offline and Failed get a title, a text and retry. Any
 * other status pairs to nulls, so the loading text shows.
 */
@Composable
private fun EmptyState(status: Status, retry: () -> Unit) {
    val colors = MaterialTheme.appColors
    val (title, text) = when (status) {
        Status.Offline -> R.string.library_empty_offline_title to R.string.library_empty_offline_text
        Status.Failed -> R.string.library_empty_failed_title to R.string.library_empty_failed_text
        else -> null to null
    }
    Column(Modifier.fillMaxWidth().padding(Gutter), horizontalAlignment = Alignment.CenterHorizontally) {
        if (title == null || text == null) {
            Text(stringResource(R.string.library_loading), color = colors.textSecondary)
        } else {
            Text(stringResource(title), color = colors.textPrimary, style = MaterialTheme.typography.titleMedium)
            Text(stringResource(text), color = colors.textSecondary)
            TextButton(retry) { Text(stringResource(R.string.library_retry)) }
        }
    }
}

/**
 * One clickable row: a 72dp cover, then title, summary and a meta line. The meta line joins topic
 * name, level and reading time with " · ". The minutes string is built first and nested inside the
 * reading string.
 */
@Composable
private fun GuideRow(guide: LibraryGuide, content: LibraryContent, topicName: String, onClick: () -> Unit) {
    val colors = MaterialTheme.appColors
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(Gutter),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        AssetImage(content, guide.cover, Modifier.size(72.dp))
        Column {
            Text(guide.title, color = colors.textPrimary, style = MaterialTheme.typography.titleMedium)
            Text(guide.summary, color = colors.textSecondary)
            val minutes = stringResource(R.string.library_minutes, guide.readMinutes)
            val level = stringResource(R.string.library_level, guide.levelLabel)
            Text(
                listOf(topicName, level, stringResource(R.string.library_reading, minutes)).joinToString(" · "),
                color = colors.textAccent,
                style = MaterialTheme.typography.labelMedium,
            )
        }
    }
}

@Composable
private fun GuidePage(guide: LibraryGuide, content: LibraryContent, onBack: () -> Unit) {
    val colors = MaterialTheme.appColors
    val type = MaterialTheme.typography
    // The whole page scrolls as one Column, so every block is composed at once, not lazily.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        IconButton(onClick = onBack, content = backIcon)
        Column(Modifier.padding(horizontal = Gutter), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // The section path becomes a breadcrumb joined with " / ". It is hidden when the path
            // is empty.
            val path = content.snapshot.sectionPath(guide.section)
            if (path.isNotEmpty()) Text(path.joinToString(" / "), color = colors.textAccent, style = type.labelLarge)
            Text(guide.title, color = colors.textPrimary, style = type.headlineSmall)
            Text(guide.summary, color = colors.textSecondary)
            // The updated line shows only when updatedAt is present. date falls back to the raw
            // text when it cannot be parsed.
            guide.updatedAt?.let {
                Text(stringResource(R.string.library_updated, date(it)), color = colors.textSecondary)
            }
            guide.blocks.forEach { Block(it, content) }
        }
    }
}

/**
 * Draws one block by kind. boxed is the full-width tinted background that File and Callout blocks
 * share. Unsupported blocks draw nothing.
 */
@Composable
private fun Block(block: LibraryBlock, content: LibraryContent) {
    val colors = MaterialTheme.appColors
    val type = MaterialTheme.typography
    val context = LocalContext.current
    val boxed = Modifier.fillMaxWidth().background(colors.primary.copy(alpha = 0.08f))
    when (block) {
        is LibraryBlock.Heading -> Text(block.text, color = colors.textPrimary, style = type.titleLarge)
        is LibraryBlock.Paragraph -> block.paragraphs.forEach { Text(spans(it), color = colors.textPrimary) }
        is LibraryBlock.ListBlock -> Column {
            block.items.forEachIndexed { i, item ->
                Row {
                    // Ordered items are numbered by position from 1; unordered ones get a bullet.
                    Text(if (block.ordered) "${i + 1}. " else "• ", color = colors.textSecondary)
                    Text(spans(item), color = colors.textPrimary)
                }
            }
        }
        is LibraryBlock.Image -> Column {
            val asset = content.snapshot.asset(block.asset)
            // The ratio comes from the asset's stored size when both sides are positive; for
            // example, 1200 by 800 gives 1.5. A missing asset or a zero side falls back to 16:9,
            // so there is never a division by zero.
            val ratio = asset?.takeIf { it.width > 0 && it.height > 0 }?.let { it.width.toFloat() / it.height }
                ?: (16f / 9)
            AssetImage(content, block.asset, Modifier.fillMaxWidth().aspectRatio(ratio), asset?.alt)
            Caption(block.caption)
        }
        is LibraryBlock.Video -> Column { Video(block, content); Caption(block.caption) }
        is LibraryBlock.File -> Column(boxed.clickable { openFile(context, content, block.asset) }.padding(12.dp)) {
            // Clicking anywhere in the box hands the asset to openFile.
            Text(block.title, color = colors.textAccent, style = type.titleSmall)
            Text(block.description, color = colors.textSecondary)
        }
        is LibraryBlock.Specs -> Column {
            // Label and value each take weight 1, so they split the row evenly.
            block.items.forEach { (label, value) ->
                Row {
                    Text(label, Modifier.weight(1f), color = colors.textSecondary)
                    Text(value, Modifier.weight(1f), color = colors.textPrimary)
                }
            }
        }
        is LibraryBlock.Steps -> Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each step is numbered from 1 by its position, with its text below.
            block.items.forEachIndexed { i, (title, text) ->
                Text("${i + 1}. $title", color = colors.textPrimary, style = type.titleSmall)
                Text(text, color = colors.textSecondary)
            }
        }
        is LibraryBlock.Checklist -> Column { block.items.forEach { Text("☐ $it", color = colors.textPrimary) } }
        is LibraryBlock.Callout -> Column(boxed.padding(12.dp)) {
            // Any kind other than safety or warning, including an unknown one, gets the note
            // label.
            val label = when (block.kind) {
                "safety" -> R.string.library_callout_safety
                "warning" -> R.string.library_callout_warning
                else -> R.string.library_callout_note
            }
            // Note callouts take primary as their accent colour; safety and warning take
            // textAccent.
            val accent = if (label == R.string.library_callout_note) colors.primary else colors.textAccent
            Text(stringResource(label), color = accent, style = type.labelLarge)
            if (block.title.isNotEmpty()) Text(block.title, color = colors.textPrimary, style = type.titleSmall)
            Text(block.text, color = colors.textPrimary)
        }
        is LibraryBlock.Unsupported -> Unit
    }
}

@Composable
private fun Video(block: LibraryBlock.Video, content: LibraryContent) {
    // Keyed to the block, so a different block starts with the poster and play button again.
    var playing by remember(block) { mutableStateOf(false) }
    val modifier = Modifier.fillMaxWidth().aspectRatio(16f / 9)
    // Once tapped, the player replaces the poster in the same 16:9 frame.
    if (playing) {
        VideoPlayer(content.assetFile(block.asset), modifier)
        return
    }
    val colors = MaterialTheme.appColors
    Box(
        modifier.background(colors.onSurface.copy(alpha = 0.1f)).clickable { playing = true },
        contentAlignment = Alignment.Center,
    ) {
        block.poster?.let { AssetImage(content, it, Modifier.fillMaxSize()) }
        Box(Modifier.size(56.dp).background(colors.primary, CircleShape), contentAlignment = Alignment.Center) {
            playVideoIcon()
        }
    }
}

@Composable
private fun VideoPlayer(file: File, modifier: Modifier) {
    val context = LocalContext.current
    // One ExoPlayer per file. It is built and prepared inside remember so recomposition reuses it,
    // and playWhenReady starts playback as soon as it can.
    val player = remember(file) {
        ExoPlayer.Builder(context).build().apply {
            setMediaItem(MediaItem.fromUri(Uri.fromFile(file)))
            prepare()
            playWhenReady = true
        }
    }
    // Releases the player when it leaves composition or when a new file makes remember build
    // another one.
    DisposableEffect(player) { onDispose { player.release() } }
    AndroidView(
        factory = { LibraryPlayerViewBinding.inflate(LayoutInflater.from(it)).root.apply { this.player = player } },
        modifier = modifier,
    )
}

@Composable
private fun Caption(text: String) {
    // An empty caption emits nothing.
    if (text.isEmpty()) return
    Text(text, color = MaterialTheme.appColors.textSecondary, style = MaterialTheme.typography.bodySmall)
}

@Composable
private fun AssetImage(content: LibraryContent, id: String, modifier: Modifier, description: String? = null) {
    // Decoding is remembered per content and id, so recomposition does not repeat it. decodeFile
    // gives null for an unreadable file, and runCatching turns a thrown error into null too; both
    // lead to the placeholder box.
    val bitmap = remember(content, id) {
        runCatching { BitmapFactory.decodeFile(content.assetFile(id).path) }.getOrNull()
    }
    if (bitmap == null) {
        Box(modifier.background(MaterialTheme.appColors.onSurface.copy(alpha = 0.1f)))
    } else {
        Image(bitmap.asImageBitmap(), description, modifier, contentScale = ContentScale.Crop)
    }
}

/**
 * Builds styled text run by run. The hex colour may come with or without "#", so it is stripped
 * and one "#" is added back. A value parseColor rejects leaves the run in the default colour.
 */
private fun spans(spans: List<LibrarySpan>): AnnotatedString = buildAnnotatedString {
    spans.forEach { span ->
        val color = span.hex?.let { runCatching { Color(parseColor("#" + it.removePrefix("#"))) }.getOrNull() }
        val style = SpanStyle(
            color = color ?: Color.Unspecified,
            fontWeight = if (span.bold) FontWeight.Bold else null,
            fontStyle = if (span.italic) FontStyle.Italic else null,
        )
        withStyle(style) { append(span.text) }
    }
}

/**
 * Expects an ISO-8601 timestamp with an offset and formats it as a medium localized date. Any
 * parse failure returns the input as it was.
 */
private fun date(iso: String): String =
    runCatching { OffsetDateTime.parse(iso).format(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM)) }
        .getOrDefault(iso)

/**
 * Shares the asset through the app's FileProvider authority, the package name plus
 * ".fileprovider", and grants the viewer read access to that uri. The MIME type comes from the
 * snapshot's asset entry and may be null. If no app can open it, a short toast is shown instead of
 * the ActivityNotFoundException propagating.
 */
private fun openFile(context: Context, content: LibraryContent, id: String) {
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", content.assetFile(id))
    val intent = Intent(Intent.ACTION_VIEW)
        .setDataAndType(uri, content.snapshot.asset(id)?.mime)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    try {
        context.startActivity(intent)
    } catch (_: ActivityNotFoundException) {
        Toast.makeText(context, R.string.library_no_app_for_file, Toast.LENGTH_SHORT).show()
    }
}
