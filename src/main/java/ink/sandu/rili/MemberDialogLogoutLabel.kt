/*
 * Renders text inside a RowScope, showing a processing label whenever busy is true.
 */
package ink.sandu.rili

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.MemberDialogLogoutLabel(busy: MutableState<Boolean>) {
    Text(if (busy.value) "正在处理" else "确认退出")
}
