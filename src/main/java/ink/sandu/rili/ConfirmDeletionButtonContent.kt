/*
 * Renders the deletion button's label from the shared busy flag.
 */
package ink.sandu.rili

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class ConfirmDeletionButtonContent(private val busy: MutableState<Boolean>) {
    @Composable
    operator fun RowScope.invoke() {
        // Reading busy.value during composition makes the label switch whenever the flag changes.
        Text(if (busy.value) "正在提交" else "确认申请注销")
    }
}
