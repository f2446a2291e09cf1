package ink.sandu.rili

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class ResetPasswordButtonContent(private val busy: MutableState<Boolean>) {
    @Composable
    operator fun RowScope.invoke() {
        // The label follows busy, which ResetPasswordAction clears after either outcome.
        Text(if (busy.value) "正在重置" else "确认重置密码")
    }
}
