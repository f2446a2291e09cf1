package ink.sandu.rili.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import ink.sandu.rili.LocalAppPalette

@Composable
fun ShuiZuRiLiTheme(content: @Composable () -> Unit) {
    val palette = LocalAppPalette.current
    val colorScheme = lightColorScheme(
        primary = palette.primary,
        onPrimary = palette.onPrimary,
        primaryContainer = palette.accentSoft,
        onPrimaryContainer = palette.primaryDark,
        secondary = palette.accent,
        onSecondary = palette.onPrimary,
        tertiary = palette.accentWarm,
        background = palette.backgroundMid,
        onBackground = palette.text,
        surface = palette.surfaceStrong,
        onSurface = palette.text,
        surfaceVariant = palette.surfaceSoft,
        onSurfaceVariant = palette.muted,
        outline = palette.subtle,
        error = palette.festival
    )
    CompositionLocalProvider(LocalAppPalette provides palette) {
        MaterialTheme(colorScheme = colorScheme, content = content)
    }
}
