/*
 * Fetches the day content, about info and update info for the main screen. Each is requested only
 * when forced or when the model's state lacks it, and any skipped part comes back as null in the
 * returned triple.
 */
package ink.sandu.rili

import ink.sandu.rili.data.AboutResponse
import ink.sandu.rili.data.UpdateResponse
import ink.sandu.rili.data.ZedayResponse
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

internal suspend fun refreshDeferredContent(
    scope: CoroutineScope,
    model: MainViewModel,
    force: Boolean
): Triple<ZedayResponse?, AboutResponse?, UpdateResponse?> {
    // All requests are started before any of them is awaited, so they run in parallel.
    val zedayDeferred =
        if (force || model.state.zeday == null) scope.async(Dispatchers.IO) { ZedayLoader(model)() } else null
    val aboutDeferred =
        if (force || model.state.about == null) scope.async(Dispatchers.IO) { model.repository.loadAbout() } else null
    val updateDeferred = if (force || model.state.update == null) scope.async(Dispatchers.IO) {
        model.repository.loadUpdate(BuildConfig.VERSION_CODE, model.updateAuthTokenProvider())
    } else null
    // Awaiting in this order only fixes the order of the results. If any request throws, await
    // rethrows that error here.
    return Triple(
        zedayDeferred?.await(),
        aboutDeferred?.await(),
        updateDeferred?.await()
    )
}
