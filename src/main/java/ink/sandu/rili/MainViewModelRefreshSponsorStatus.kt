/*
 * Fetches the sponsor order status for one trade number through the model's repository.
 */
package ink.sandu.rili

import ink.sandu.rili.data.SponsorOrderResponse

internal suspend fun refreshSponsorStatus(
    model: MainViewModel,
    outTradeNo: String
): SponsorOrderResponse = model.repository.loadSponsorStatus(outTradeNo)
