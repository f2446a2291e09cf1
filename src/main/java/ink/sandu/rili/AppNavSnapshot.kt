/*
 * Captures one navigation state: a required tab, with section, article and sheet defaulting to
 * null or hidden.
 */
package ink.sandu.rili

import ink.sandu.rili.data.ArticleItem

internal data class AppNavSnapshot(
    val tab: AppTab,
    val aboutSection: AboutSection? = null,
    val article: ArticleItem? = null,
    val showAboutSheet: Boolean = false
)
