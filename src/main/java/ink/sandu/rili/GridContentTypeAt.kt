/*
 * Adapts a per-item content-type function into the index-based lambda a lazy grid expects.
 */
package ink.sandu.rili

/** 按下标取条目，再交给 [contentType] 求出该条目的内容类型。 */
internal class GridContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
