/*
 * Groups one immutable set of Compose colors by role, covering three background tones, surfaces,
 * primary and accent shades, text levels, hero-area colors, weather tints, festival and solar-term
 * markers, borders and shadow.
 */
package ink.sandu.rili

import androidx.compose.ui.graphics.Color

/**
 * None of the 32 fields has a default, so every palette must supply all of them; as a data class
 * it can be compared by value and varied with copy().
 */
data class AppPalette(
    val backgroundTop: Color,
    val backgroundMid: Color,
    val backgroundBottom: Color,
    val surface: Color,
    val surfaceStrong: Color,
    val surfaceSoft: Color,
    val navSurface: Color,
    val primary: Color,
    val primaryDark: Color,
    val accent: Color,
    val accentSoft: Color,
    val accentWarm: Color,
    val text: Color,
    val muted: Color,
    val subtle: Color,
    val onPrimary: Color,
    val hero: Color,
    val onHero: Color,
    val onHeroMuted: Color,
    val heroOverlay: Color,
    val heroChip: Color,
    val heroChipText: Color,
    val weatherDefault: Color,
    val weatherRain: Color,
    val weatherCloud: Color,
    val weatherFog: Color,
    val weatherSun: Color,
    val festival: Color,
    val solarTerm: Color,
    val border: Color,
    val updateSurface: Color,
    val shadow: Color
)
