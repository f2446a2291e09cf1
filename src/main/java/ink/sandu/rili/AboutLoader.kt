/*
 * Loads the about response by delegating to the view model's repository.
 */
package ink.sandu.rili

import ink.sandu.rili.data.AboutResponse

internal class AboutLoader(
    private val model: MainViewModel
) {
    suspend operator fun invoke(): AboutResponse = model.repository.loadAbout()
}
