/*
 * Defines the app palette in a light and a dark variant and picks one from the system dark-mode
 * setting. The chosen palette is exposed two ways: as a Material colour scheme for stock Material
 * components, and as AppColors through a composition local read via MaterialTheme.appColors. Both
 * come from the same palette, so custom widgets and Material widgets show matching colours.
 */
package org.galralix.core.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/**
 * Colour roles that screens read directly, beside Material's own scheme; primaryButtonText is the
 * content colour on anything filled with primary.
 */
class AppColors(
    val textPrimary: Color,
    val textSecondary: Color,
    val textAccent: Color,
    val primary: Color,
    val primaryButtonText: Color,
    val onSurface: Color,
)

private val LightAppColors = AppColors(
    textPrimary = Color(0xFF1B1C20),
    textSecondary = Color(0xFF52555C),
    textAccent = Color(0xFF0B57A4),
    primary = Color(0xFF0B57A4),
    primaryButtonText = Color.White,
    onSurface = Color(0xFF1B1C20),
)

private val DarkAppColors = AppColors(
    textPrimary = Color(0xFFE4E5EA),
    textSecondary = Color(0xFFB4B7BF),
    textAccent = Color(0xFF9CCBFF),
    primary = Color(0xFF9CCBFF),
    primaryButtonText = Color(0xFF062A4D),
    onSurface = Color(0xFFE4E5EA),
)

/**
 * A static local: reads are not tracked, and a new value recomposes everything under the provider.
 * With no GalraLixTheme above, reads get the light palette.
 */
private val LocalAppColors = staticCompositionLocalOf { LightAppColors }

val MaterialTheme.appColors: AppColors
    @Composable
    @ReadOnlyComposable
    get() = LocalAppColors.current

@Composable
fun GalraLixTheme(content: @Composable () -> Unit) {
    val dark = isSystemInDarkTheme()
    val colors = if (dark) DarkAppColors else LightAppColors
    // Only background and surface are fixed per mode here; every role not listed keeps Material's
    // default for that mode.
    val scheme = if (dark) {
        darkColorScheme(
            primary = colors.primary,
            onPrimary = colors.primaryButtonText,
            background = Color(0xFF121316),
            onBackground = colors.textPrimary,
            surface = Color(0xFF121316),
            onSurface = colors.onSurface,
            onSurfaceVariant = colors.textSecondary,
        )
    } else {
        lightColorScheme(
            primary = colors.primary,
            onPrimary = colors.primaryButtonText,
            background = Color.White,
            onBackground = colors.textPrimary,
            surface = Color.White,
            onSurface = colors.onSurface,
            onSurfaceVariant = colors.textSecondary,
        )
    }
    // The palette is provided outside MaterialTheme, so all content sees both the local and the
    // matching scheme.
    CompositionLocalProvider(LocalAppColors provides colors) {
        MaterialTheme(colorScheme = scheme, content = content)
    }
}
