package ink.sandu.rili.data

private const val HOME_PLAY_CATEGORY = "去哪玩"
private val HOME_HIDDEN_BADGES = setOf("结束", "已结束", "过期", "已过期")

fun isVisibleHomePlayArticle(article: ArticleItem): Boolean {
    // Trimming keeps padded category or badge text from changing whether an article shows.
    return article.category.trim() == HOME_PLAY_CATEGORY &&
        article.badges.none { badge -> badge.trim() in HOME_HIDDEN_BADGES }
}
