package ink.sandu.rili

import android.content.Context
import android.widget.Toast
import ink.sandu.rili.data.SponsorOrderResponse

internal fun sponsorStatusText(status: String): String = when (status) {
    "paid" -> "已支付"
    "failed" -> "支付失败"
    "closed" -> "已关闭"
    else -> "待支付"
}

/**
 * The Alipay scheme opens the Alipay app directly; the QR link is the web fallback.
 */
internal fun openAlipayPayment(context: Context, order: SponsorOrderResponse, onOpenLink: (String) -> Unit) {
    val link = order.alipayScheme.ifBlank { order.qrCode }
    if (link.isBlank()) {
        Toast.makeText(context, "订单缺少支付链接", Toast.LENGTH_SHORT).show()
    } else {
        onOpenLink(link)
    }
}
