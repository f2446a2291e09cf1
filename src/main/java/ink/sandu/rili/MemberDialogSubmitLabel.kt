/*
 * Renders text inside a RowScope: the processing label whenever busy is true, otherwise
 * register-and-login text when mode is exactly "register", and login text for any other mode.
 */
package ink.sandu.rili

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.MemberDialogSubmitLabel(
    busy: MutableState<Boolean>,
    mode: MutableState<String>,
) {
    Text(
        if (busy.value) {
            "正在处理"
        } else if (mode.value == "register") {
            "注册并登录"
        } else {
            "登录"
        },
    )
}
