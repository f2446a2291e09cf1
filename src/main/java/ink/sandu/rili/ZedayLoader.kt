/*
 * Runs a fixed zeday query with activity "jiehun", a 30-day range and strongOnly off.
 */
package ink.sandu.rili

import ink.sandu.rili.data.ZedayResponse

internal class ZedayLoader(
    private val model: MainViewModel
) {
    suspend operator fun invoke(): ZedayResponse = model.repository.loadZeday(
        activity = "jiehun",
        rangeDays = 30,
        strongOnly = false
    )
}
