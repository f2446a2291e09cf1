/*
 * Draws one cell of a month grid from a list that mixes DayInfo entries with null gaps; invoke is
 * called with an index and reads that entry. Selection is shared through a MutableState: tapping a
 * cell writes it, and on recomposition every cell compares its own date against it to pick fill,
 * border and label colors. Selecting a day whose almanac is still empty hands its date string to
 * the load callback.
 */
package ink.sandu.rili

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ink.sandu.rili.data.DayInfo

/**
 * 月历网格的单个格子：空位（null）只占高度，日期格可点击选中，
 * 所选日期尚无宜忌数据时请求加载。
 */
internal class GridItemContent(
    private val items: List<DayInfo?>,
    private val cellHeight: Dp,
    private val palette: AppPalette,
    private val selectedDay: MutableState<DayInfo?>,
    private val onLoadAlmanacForDate: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // The index must lie within items; an out-of-range index throws.
        val day = items[index]
        if (day == null) {
            // Gaps take the same height as date cells, so rows stay aligned.
            Spacer(Modifier.height(cellHeight))
        } else {
            // Compares date values rather than object identity, so a reloaded DayInfo for the same
            // date still shows as selected; when nothing is selected, no cell matches.
            val isSelected = day.date == selectedDay.value?.date
            val cellShape = RoundedCornerShape(0.dp)
            // The today border shows only while today is not selected; a selected today is marked
            // by the primary fill instead.
            val cellBorder = if (day.isToday && !isSelected) {
                BorderStroke(2.dp, palette.primary)
            } else {
                null
            }
            val cellColor = when {
                isSelected -> palette.primary
                else -> palette.surfaceStrong
            }
            // The click lambda is remembered per selectedDay, day and callback, so a new one is
            // created only when one of these changes.
            val select = remember(selectedDay, day, onLoadAlmanacForDate) {
                {
                    selectedDay.value = day
                    // A load is requested only when both yi and ji are empty, and only after the
                    // selection has already been set; a day with either one filled counts as
                    // loaded.
                    if (day.almanac.yi.isEmpty() && day.almanac.ji.isEmpty()) {
                        onLoadAlmanacForDate(day.date)
                    }
                }
            }
            Surface(
                modifier = Modifier
                    .height(cellHeight)
                    .clickable(onClick = select),
                shape = cellShape,
                color = cellColor,
                border = cellBorder,
            ) {
                val dayText = day.day.toString()
                val dayColor = if (isSelected) palette.onPrimary else palette.text
                // Label priority is festival, then solar term, then waterText; for example, a day
                // with both a festival and a solar term shows only the festival.
                val bottomText = when {
                    day.festival.isNotBlank() -> day.festival
                    day.solarTerm.isNotBlank() -> day.solarTerm
                    else -> day.waterText
                }
                // Selection overrides the priority so the label stays readable on the primary
                // fill; otherwise festivals get a fixed color and solar terms the palette's
                // solarTerm color.
                val bottomColor = when {
                    isSelected -> palette.onPrimary
                    day.festival.isNotBlank() -> Color(0xFFDC2626)
                    day.solarTerm.isNotBlank() -> palette.solarTerm
                    else -> palette.muted
                }
                // Bold follows the festival alone, so it stays bold even in a selected cell.
                val bottomWeight = if (day.festival.isNotBlank()) {
                    FontWeight.Bold
                } else {
                    FontWeight.Normal
                }
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(horizontal = 1.dp, vertical = 4.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center,
                ) {
                    Text(
                        text = dayText,
                        fontWeight = FontWeight.Bold,
                        fontSize = 14.sp,
                        color = dayColor,
                    )
                    Spacer(Modifier.height(2.dp))
                    // A single 9sp line, clipped rather than ellipsized, so long labels fit narrow
                    // cells.
                    Text(
                        modifier = Modifier.fillMaxWidth(),
                        text = bottomText,
                        fontSize = 9.sp,
                        lineHeight = 10.sp,
                        fontWeight = bottomWeight,
                        color = bottomColor,
                        textAlign = TextAlign.Center,
                        maxLines = 1,
                        overflow = TextOverflow.Clip,
                    )
                }
            }
        }
    }
}
