/*
 * Converts a solar date in the given mode by passing both strings unchanged to the repository.
 */
package ink.sandu.rili

import ink.sandu.rili.data.ConvertResponse

internal class ConvertSolarRequest(
    private val model: MainViewModel,
    private val date: String,
    private val mode: String
) {
    suspend operator fun invoke(): ConvertResponse = model.repository.loadConvertBySolar(date, mode)
}
