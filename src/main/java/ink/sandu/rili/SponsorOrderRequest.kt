/*
 * Creates a sponsor order by passing the amount, nickname and remark strings to the repository and
 * returning its response.
 */
package ink.sandu.rili

import ink.sandu.rili.data.SponsorOrderResponse

internal class SponsorOrderRequest(
    private val model: MainViewModel,
    private val amount: String,
    private val nickname: String,
    private val remark: String
) {
    suspend operator fun invoke(): SponsorOrderResponse {
        return model.repository.createSponsorOrder(amount, nickname, remark)
    }
}
