package ink.sandu.rili.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 赞助信息数据模型
 */
@Serializable
data class SponsorshipInfo(
    val enabled: Boolean = false,
    val title: String = "赞助",
    val url: String = "",
    @SerialName("amount_options")
    val amountOptions: List<Int> = listOf(10, 20, 50, 100, 200),
    @SerialName("custom_amount_enabled")
    val customAmountEnabled: Boolean = true,
    // 赞助支付字段
    @SerialName("payment_enabled")
    val paymentEnabled: Boolean = false,
    @SerialName("create_url")
    val createUrl: String = "",
    @SerialName("status_url")
    val statusUrl: String = "",
    val donors: List<SponsorItem> = emptyList()
)
