/*
 * Supplies the app's colors to Compose through a static composition local whose default is a
 * single AppPalette. Composables read it with LocalAppPalette.current, as the member center does
 * for its text, muted and primary colors, and any screen with no provider above it gets these
 * defaults.
 */
package ink.sandu.rili

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

// The app has one light palette: dark text on pale water-blue surfaces, white on the teal roles.
val LocalAppPalette = staticCompositionLocalOf {
    // Each color is an ARGB value, so a leading byte below FF makes a color partly transparent.
    // surface, navSurface, heroOverlay, heroChip, border and shadow are therefore tints that blend
    // with whatever is drawn beneath them, not solid fills.
    AppPalette(
        backgroundTop = Color(0xFFE3F4F5),
        backgroundMid = Color(0xFFEEF7F5),
        backgroundBottom = Color(0xFFF8F5EE),
        surface = Color(0xE6FFFFFF),
        surfaceStrong = Color(0xFFFFFFFF),
        surfaceSoft = Color(0xFFEDF6F6),
        navSurface = Color(0xF2FFFFFF),
        primary = Color(0xFF0E7580),
        primaryDark = Color(0xFF09545C),
        accent = Color(0xFF2A9DA8),
        accentSoft = Color(0xFFD5EFF1),
        accentWarm = Color(0xFFB26A14),
        text = Color(0xFF1A282C),
        muted = Color(0xFF4F6067),
        subtle = Color(0xFF76868C),
        onPrimary = Color(0xFFFFFFFF),
        hero = Color(0xFF0C6670),
        onHero = Color(0xFFFFFFFF),
        onHeroMuted = Color(0xFFCBE8EB),
        heroOverlay = Color(0x33000000),
        heroChip = Color(0x33FFFFFF),
        heroChipText = Color(0xFFFFFFFF),
        weatherDefault = Color(0xFF2F6F9F),
        weatherRain = Color(0xFF35618F),
        weatherCloud = Color(0xFF56697A),
        weatherFog = Color(0xFF66737A),
        weatherSun = Color(0xFFA85A0C),
        festival = Color(0xFFC62F35),
        solarTerm = Color(0xFF23784A),
        border = Color(0x290E5C64),
        updateSurface = Color(0xFFFFFFFF),
        shadow = Color(0x260A3A40)
    )
}
