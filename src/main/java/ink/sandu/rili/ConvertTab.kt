package ink.sandu.rili

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ink.sandu.rili.data.ConvertResponse
import ink.sandu.rili.data.ZedayAlmanac
import ink.sandu.rili.data.ZedayResponse
import java.time.LocalDate
import java.time.ZoneId

@Composable
internal fun ConvertTab(
    convert: ConvertResponse?,
    zeday: ZedayResponse?,
    almanacs: Map<String, ZedayAlmanac>,
    scrollState: ScrollState,
    onConvertSolar: (String, String) -> Unit,
    onConvertLunar: (Int, Int, Int, Boolean) -> Unit,
    onLoadAlmanac: (String) -> Unit
) {
    val palette = LocalAppPalette.current
    val modeCards = convert?.modeCards.orEmpty()
    val date = remember {
        mutableStateOf(
            convert?.solarInput?.takeIf { it.isNotBlank() }
                ?: LocalDate.now(ZoneId.of("Asia/Shanghai")).toString()
        )
    }
    val mode = remember {
        mutableStateOf(convert?.mode?.takeIf { it.isNotBlank() } ?: modeCards.firstOrNull()?.mode.orEmpty())
    }
    val showPicker = remember { mutableStateOf(false) }
    val lunarInput = convert?.lunarInput
    val lunarFields = remember {
        listOf(lunarInput?.year, lunarInput?.month, lunarInput?.day)
            .map { mutableStateOf(it?.takeIf { value -> value > 0 }?.toString().orEmpty()) }
    }
    val lunarLeap = remember { mutableStateOf(lunarInput?.isLeap == true) }
    val lunarMode = mode.value == "lunar_to_shui"

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(scrollState),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        GlassCard {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                if (lunarMode) {
                    Text("农历日期", color = palette.muted, fontSize = 12.sp)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        listOf("年", "月", "日").forEachIndexed { index, unit ->
                            OutlinedTextField(
                                value = lunarFields[index].value,
                                onValueChange = { lunarFields[index].value = it },
                                modifier = Modifier.weight(1f),
                                singleLine = true,
                                label = { Text(unit) },
                                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                                shape = RoundedCornerShape(14.dp)
                            )
                        }
                    }
                    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Text("闰月", color = palette.text, modifier = Modifier.weight(1f))
                        Switch(checked = lunarLeap.value, onCheckedChange = { lunarLeap.value = it })
                    }
                } else {
                    Text("公历日期", color = palette.muted, fontSize = 12.sp)
                    DateSelectField(text = date.value, onClick = { showPicker.value = true })
                }
                Text("换算方式", color = palette.muted, fontSize = 12.sp)
                OptionChips(modeCards, { it.mode == mode.value }, { it.title }, { mode.value = it.mode })
                modeCards.firstOrNull { it.mode == mode.value }?.summary?.takeIf { it.isNotBlank() }?.let {
                    Text(it, color = palette.muted, fontSize = 13.sp)
                }
                Button(
                    onClick = {
                        if (lunarMode) {
                            val (year, month, day) = lunarFields.map { it.value.toIntOrNull() ?: 0 }
                            onConvertLunar(year, month, day, lunarLeap.value)
                        } else {
                            onConvertSolar(date.value, mode.value)
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(containerColor = palette.primary, contentColor = palette.onPrimary)
                ) { Text("开始转换") }
            }
        }

        // The offline or empty answer has no result date, so there is nothing to show yet.
        if (convert != null && convert.solarResult.date.isNotBlank()) {
            val day = convert.solarResult
            val almanac = almanacs[day.date] ?: day.almanac
            // Asked once per result date; the model keeps what it finds in almanacs.
            if (almanac.yi.isEmpty() && almanac.ji.isEmpty()) {
                LaunchedEffect(day.date) { onLoadAlmanac(day.date) }
            }
            GlassCard {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("转换结果", fontWeight = FontWeight.Bold, fontSize = 16.sp, color = palette.text)
                    DayDetailLines(day)
                    YiJiLines(almanac)
                }
            }
            convert.lunarResult?.let { lunarDay ->
                GlassCard {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text("农历对应", fontWeight = FontWeight.Bold, fontSize = 16.sp, color = palette.text)
                        DayDetailLines(lunarDay)
                    }
                }
            }
        }
    }

    if (showPicker.value) {
        SelectDateDialog(
            initialDate = date.value,
            onDismiss = { showPicker.value = false },
            onConfirm = { date.value = it }
        )
    }
}
