/*
 * Adapts a per-item key function into an index-based key lambda for a lazy grid.
 */
package ink.sandu.rili

/** 按下标取条目，再交给 [key] 求出该条目的键。 */
internal class GridKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
