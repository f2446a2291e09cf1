/*
 * Adapts a per-item span function into the index-based span lambda a lazy grid takes.
 */
package ink.sandu.rili

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

/** 按下标取条目，再交给 [span] 求出该条目占的列数。 */
internal class GridSpanAt(
    private val span: (LazyGridItemSpanScope, Any?) -> GridItemSpan,
    private val items: List<Any?>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * The span scope passes through unchanged; an index outside items throws.
     */
    override fun invoke(scope: LazyGridItemSpanScope, i: Int): GridItemSpan = span(scope, items[i])
}
