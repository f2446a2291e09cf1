/*
 * Renders the headline of a Material 3 date picker from the DatePickerState passed in at
 * construction. Each recomposition reads the selected milliseconds, converts them to a local date
 * when present, and builds one bold line of text from it.
 */
package ink.sandu.rili

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DatePickerState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * 日期选择器的标题行：显示所选日期「YYYY年M月d日」，未选择时提示选择日期。
 */
@OptIn(ExperimentalMaterial3Api::class)
internal class DatePickerTitle(private val state: DatePickerState) {
    @Composable
    operator fun invoke() {
        // A null selection skips the conversion entirely, so the prompt text is shown instead of a
        // date.
        val selectedLocalDate = state.selectedDateMillis?.let { millisToLocalDate(it) }
        val text = if (selectedLocalDate == null) {
            "请选择日期"
        } else {
            "${selectedLocalDate.year}年${selectedLocalDate.monthValue}月${selectedLocalDate.dayOfMonth}日"
        }
        // maxLines of 1 keeps the title on a single line, whatever the width.
        Text(
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    start = 24.dp,
                    end = 24.dp,
                    bottom = 12.dp,
                ),
            style = MaterialTheme.typography.headlineLarge,
            text = text,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
        )
    }
}
