/*
 * Logs the milliseconds elapsed since a caller-supplied start time under the tag ShuiZuStartup.
 * The three methods differ only in label and log level, and startedAt must come from
 * System.currentTimeMillis.
 */
package ink.sandu.rili

import android.util.Log

internal class StartupTrace(private val name: String, private val startedAt: Long) {
    fun mark(stage: String) {
        val elapsed = System.currentTimeMillis() - startedAt
        Log.d("ShuiZuStartup", "$name:$stage elapsed=${elapsed}ms")
    }

    fun finish(stage: String) {
        val elapsed = System.currentTimeMillis() - startedAt
        Log.d("ShuiZuStartup", "$name:$stage done=${elapsed}ms")
    }

    fun fail(error: Throwable) {
        val elapsed = System.currentTimeMillis() - startedAt
        Log.e("ShuiZuStartup", "$name:failed after=${elapsed}ms msg=${error.message}", error)
    }
}
