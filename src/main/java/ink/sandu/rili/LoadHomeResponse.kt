/*
 * Loads home data directly; unlike the other loaders, repository failures propagate to the caller.
 */
package ink.sandu.rili

import ink.sandu.rili.data.HomeResponse

internal fun loadHomeResponse(model: MainViewModel): HomeResponse {
    return model.repository.loadHome()
}
