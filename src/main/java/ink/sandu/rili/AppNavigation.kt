package ink.sandu.rili

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import ink.sandu.rili.data.ArticleItem

/**
 * Pushes the page being left onto forwardStack, then shows [snapshot]. Snapshots are opened only
 * from the 我的 tab (its service list and the side sheet), so the page being left is on the
 * snapshot's tab; the side sheet is an overlay, not a page, so it is not kept.
 */
internal fun openSnapshot(
    forwardStack: SnapshotStateList<AppNavSnapshot>,
    onSelectTab: (AppTab) -> Unit,
    showAboutSheetState: MutableState<Boolean>,
    activeAboutSectionState: MutableState<AboutSection?>,
    activeArticleState: MutableState<ArticleItem?>,
    snapshot: AppNavSnapshot
) {
    forwardStack.add(AppNavSnapshot(snapshot.tab, activeAboutSectionState.value, activeArticleState.value))
    showSnapshot(onSelectTab, showAboutSheetState, activeAboutSectionState, activeArticleState, snapshot)
}

/**
 * Goes back one page: to the page saved on forwardStack when there is one, else closes the open
 * article, section or side sheet, else returns to HOME.
 */
internal fun openPreviousPage(
    forwardStack: SnapshotStateList<AppNavSnapshot>,
    onSelectTab: (AppTab) -> Unit,
    showAboutSheetState: MutableState<Boolean>,
    activeAboutSectionState: MutableState<AboutSection?>,
    activeArticleState: MutableState<ArticleItem?>
) {
    val previous = forwardStack.removeLastOrNull()
    when {
        previous != null ->
            showSnapshot(onSelectTab, showAboutSheetState, activeAboutSectionState, activeArticleState, previous)
        activeArticleState.value != null || activeAboutSectionState.value != null || showAboutSheetState.value -> {
            activeArticleState.value = null
            activeAboutSectionState.value = null
            showAboutSheetState.value = false
        }
        else -> onSelectTab(AppTab.HOME)
    }
}

private fun showSnapshot(
    onSelectTab: (AppTab) -> Unit,
    showAboutSheetState: MutableState<Boolean>,
    activeAboutSectionState: MutableState<AboutSection?>,
    activeArticleState: MutableState<ArticleItem?>,
    snapshot: AppNavSnapshot
) {
    onSelectTab(snapshot.tab)
    activeAboutSectionState.value = snapshot.aboutSection
    activeArticleState.value = snapshot.article
    showAboutSheetState.value = snapshot.showAboutSheet
}
