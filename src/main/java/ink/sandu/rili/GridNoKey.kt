/*
 * Stateless, so the single shared INSTANCE can serve every caller.
 */
package ink.sandu.rili

/**
 * 网格条目的默认取值函数：对任何条目都返回 null。
 */
internal class GridNoKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null

    companion object {
        @JvmField
        val INSTANCE = GridNoKey()
    }
}
