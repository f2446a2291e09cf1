/*
 * Shows an existing sponsor order and the actions on it: amount, status text and, when present,
 * the payment time, followed by buttons to pay, refresh the status and start a new order. Every
 * action goes to openAlipayPayment or to callbacks passed in at construction. The class keeps no
 * state of its own and always renders the order it was built with.
 */
package ink.sandu.rili

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ink.sandu.rili.data.SponsorOrderResponse

internal class SponsorOrderContent(
    private val sponsorOrder: SponsorOrderResponse,
    private val onClearSponsorOrder: () -> Unit,
    private val palette: AppPalette,
    private val context: Context,
    private val onOpenLink: (String) -> Unit,
    private val onRefreshSponsorStatus: (String) -> Unit
) {
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            DetailLine("订单金额", "${sponsorOrder.amount}元")
            DetailLine("支付状态", sponsorStatusText(sponsorOrder.status))
            // The payment-time line is skipped when paidAt is empty or only whitespace, so such an
            // order shows just two detail lines.
            if (sponsorOrder.paidAt.isNotBlank()) DetailLine("支付时间", sponsorOrder.paidAt)
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Both buttons use weight 1f, so they share the row width equally after the 8dp
                // gap.
                Button(
                    onClick = { openAlipayPayment(context, sponsorOrder, onOpenLink) },
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(16.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = palette.primary, contentColor = palette.onPrimary)
                ) {
                    Text("立即支付")
                }
                // Refresh passes only the order's outTradeNo to the callback, not the whole order.
                OutlinedButton(
                    onClick = { onRefreshSponsorStatus(sponsorOrder.outTradeNo) },
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(16.dp)
                ) {
                    Text("刷新状态")
                }
            }
            // Clearing is left to onClearSponsorOrder, and this button is aligned to the end of
            // the column.
            TextButton(onClick = onClearSponsorOrder, modifier = Modifier.align(Alignment.End)) { Text("新建订单") }
        }
    }
}
