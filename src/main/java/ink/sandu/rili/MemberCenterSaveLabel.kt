/*
 * Renders the profile save button label, which shows an in-progress text while busy is true.
 */
package ink.sandu.rili

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.MemberCenterSaveLabel(
    busy: MutableState<Boolean>
) {
    Text(if (busy.value) "正在保存" else "保存资料")
}
