/*
 * Lists the weather categories, with Default as the general fallback.
 */
package ink.sandu.rili

enum class WeatherKind { Rain, Snow, Fog, Cloud, Sun, Default }
