/*
 * Pairs a container colour and symbol text with one weather kind.
 */
package ink.sandu.rili

import androidx.compose.ui.graphics.Color

data class WeatherTheme(val container: Color, val symbol: String, val kind: WeatherKind)
