/*
 * Holds a sponsor order reply decoded by kotlinx.serialization, with every field kept as text
 * except the ok flag.
 */
package ink.sandu.rili.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so a reply lacking any key still decodes, giving false or an empty
 * string.
 */
@Serializable
data class SponsorOrderResponse(
    val ok: Boolean = false,
    val action: String = "",
    @SerialName("out_trade_no") val outTradeNo: String = "",
    @SerialName("trade_no") val tradeNo: String = "",
    val amount: String = "",
    val nickname: String = "",
    val remark: String = "",
    val status: String = "",
    @SerialName("qr_code") val qrCode: String = "",
    @SerialName("alipay_scheme") val alipayScheme: String = "",
    @SerialName("created_at") val createdAt: String = "",
    @SerialName("paid_at") val paidAt: String = "",
    val message: String = ""
)
