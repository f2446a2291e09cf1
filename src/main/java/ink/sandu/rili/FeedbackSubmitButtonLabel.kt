/*
 * Shows the submit button's text, picking one of two labels from the shared submitting flag.
 */
package ink.sandu.rili

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class FeedbackSubmitButtonLabel(private val submitting: MutableState<Boolean>) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // Reading the state here recomposes the label whenever submitting changes.
        Text(if (submitting.value) "正在提交" else "提交反馈")
    }
}
