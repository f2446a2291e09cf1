/*
 * Query form and result list for choosing days. The user picks an activity, a range and a
 * strong-only switch from the option lists in the last ZedayResponse and enters personal fields
 * through ZedayTabBirthFields. The whole form is then sent as one ZedayForm through onLoadZeday.
 * The same response drives the results: validation messages, notes, a summary and two lists of
 * scored days, where each card opens the calendar for its date. Birth dates are picked through
 * SelectDateDialog, which converts between yyyy-MM-dd strings and the picker's UTC millis.
 * OptionChips, LightField, DateSelectField and HourSelector are shared input pieces.
 */
package ink.sandu.rili

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ink.sandu.rili.data.ZedayHourOption
import ink.sandu.rili.data.ZedayItem
import ink.sandu.rili.data.ZedayQuery
import ink.sandu.rili.data.ZedayResponse
import ink.sandu.rili.data.ZedayTimeSlot
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset

// Activities that concern two people, so the partner's birth fields are asked for as well.
private val twoPersonActivities = setOf("jiehun", "hehundinghun")

@Composable
internal fun ZedayTab(
    zeday: ZedayResponse?,
    loading: Boolean,
    error: String?,
    linkedDate: String?,
    scrollState: ScrollState,
    onLoadZeday: (ZedayForm) -> Unit,
    onOpenCalendarForDate: (String) -> Unit
) {
    val palette = LocalAppPalette.current
    // Before any response arrives, a default ZedayQuery seeds the choices and every option list is
    // empty.
    val query = zeday?.query ?: ZedayQuery()
    // The choices follow the last query the server answered; the personal fields are kept.
    val activity = remember(query) { mutableStateOf(query.activity) }
    val rangeDays = remember(query) { mutableStateOf(query.rangeDays) }
    val strongOnly = remember(query) { mutableStateOf(query.strongOnly) }
    val name = remember { mutableStateOf("") }
    val birthDate = remember { mutableStateOf("") }
    val birthHour = remember { mutableStateOf("") }
    val partnerName = remember { mutableStateOf("") }
    val partnerBirthDate = remember { mutableStateOf("") }
    val partnerBirthHour = remember { mutableStateOf("") }
    // null means no date dialog is open. "partner_birth" targets the partner's birth date, and any
    // other non-null value targets the user's own.
    val datePickerTarget = remember { mutableStateOf<String?>(null) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(scrollState),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        GlassCard {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("择日事项", color = palette.muted, fontSize = 12.sp)
                // A chip is highlighted when its value equals the current state, so if the current
                // value is not among the options, no chip is highlighted.
                OptionChips(zeday?.activityOptions.orEmpty(), { it.value == activity.value }, { it.label }, { activity.value = it.value })
                Text("查询范围", color = palette.muted, fontSize = 12.sp)
                OptionChips(zeday?.rangeOptions.orEmpty(), { it.value == rangeDays.value }, { it.label }, { rangeDays.value = it.value })
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text("只看大吉日", modifier = Modifier.weight(1f), color = palette.text)
                    Switch(checked = strongOnly.value, onCheckedChange = { strongOnly.value = it })
                }
                // Partner fields are shown only for activities in twoPersonActivities. Their
                // values stay in state when another activity hides them and are still included in
                // the form.
                ZedayTabBirthFields(
                    palette = palette,
                    name = name,
                    datePickerTarget = datePickerTarget,
                    hourOptions = zeday?.hourOptions.orEmpty(),
                    birthHour = birthHour,
                    showPartnerProfile = activity.value in twoPersonActivities,
                    birthDate = birthDate,
                    partnerName = partnerName,
                    partnerBirthHour = partnerBirthHour,
                    partnerBirthDate = partnerBirthDate
                )
                // The form is sent exactly as entered, blank fields included, and the button is
                // disabled while a request is loading.
                Button(
                    onClick = {
                        onLoadZeday(
                            ZedayForm(
                                activity = activity.value,
                                rangeDays = rangeDays.value,
                                strongOnly = strongOnly.value,
                                name = name.value,
                                birthDate = birthDate.value,
                                birthHour = birthHour.value,
                                partnerName = partnerName.value,
                                partnerBirthDate = partnerBirthDate.value,
                                partnerBirthHour = partnerBirthHour.value
                            )
                        )
                    },
                    enabled = !loading,
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(containerColor = palette.primary, contentColor = palette.onPrimary)
                ) { Text("查询吉日") }
                if (loading) LinearProgressIndicator(modifier = Modifier.fillMaxWidth(), color = palette.primary)
                // The error uses a fixed red rather than a palette color, the same red as the
                // validation lines below.
                if (error != null) Text(error, color = Color(0xFFDC2626), fontSize = 14.sp)
            }
        }

        if (zeday != null) {
            // This card appears only when there is at least one validation message or note;
            // validation lines come first, in red, then the notes, muted.
            if (zeday.validation.isNotEmpty() || zeday.notes.isNotEmpty()) {
                GlassCard {
                    zeday.validation.forEach { Text(it, color = Color(0xFFDC2626), fontSize = 13.sp) }
                    zeday.notes.forEach { Text(it, color = palette.muted, fontSize = 13.sp) }
                }
            }
            val summary = zeday.summary
            GlassCard {
                Text(zeday.query.activityLabel, fontWeight = FontWeight.Bold, fontSize = 16.sp, color = palette.text)
                // One line with the scanned range, the number of days checked and the number
                // recommended, all taken from the server summary.
                Text(
                    "${summary.startDate} 至 ${summary.endDate}，共查 ${summary.scannedDays} 天，推荐 ${summary.recommendedCount} 天",
                    color = palette.muted,
                    fontSize = 13.sp
                )
            }
            // Both lists use the same card layout; only the heading and the empty text differ.
            ZedayItemList("推荐吉日", "暂无推荐吉日", zeday.recommended, linkedDate, onOpenCalendarForDate)
            ZedayItemList("慎选日期", "暂无慎选日期", zeday.avoid, linkedDate, onOpenCalendarForDate)
        }
    }

    // Confirming writes the chosen date into the targeted field, then SelectDateDialog calls
    // onDismiss, which clears the target and removes the dialog.
    datePickerTarget.value?.let { target ->
        val field = if (target == "partner_birth") partnerBirthDate else birthDate
        SelectDateDialog(
            initialDate = field.value,
            onDismiss = { datePickerTarget.value = null },
            onConfirm = { field.value = it }
        )
    }
}

/**
 * Always draws the heading, then either emptyText or one clickable card per day in list order.
 */
@Composable
private fun ZedayItemList(
    title: String,
    emptyText: String,
    items: List<ZedayItem>,
    linkedDate: String?,
    onOpenCalendarForDate: (String) -> Unit
) {
    val palette = LocalAppPalette.current
    Text(title, fontWeight = FontWeight.Bold, fontSize = 16.sp, color = palette.text)
    if (items.isEmpty()) Text(emptyText, color = palette.muted, fontSize = 13.sp)
    items.forEach { item ->
        GlassCard(modifier = Modifier.clickable { onOpenCalendarForDate(item.date) }) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text(item.date, modifier = Modifier.weight(1f), fontWeight = FontWeight.Bold, color = palette.text)
                    // The marker compares dates as plain strings, so linkedDate and item.date must
                    // use the same format to match.
                    if (item.date == linkedDate) {
                        Text("所选日期", modifier = Modifier.padding(end = 8.dp), color = palette.primary, fontSize = 12.sp)
                    }
                    Text("${item.level} ${item.score}分", color = palette.primary, fontWeight = FontWeight.Bold)
                }
                val info = item.calendar
                // Blank parts are dropped before joining, so no separators are doubled: parts "A",
                // "", "B" become "A · B".
                Text(
                    listOf(info.solarText, info.week, info.lunarText, info.waterText, info.dayGanzhi)
                        .filter { it.isNotBlank() }
                        .joinToString(" · "),
                    color = palette.muted,
                    fontSize = 13.sp
                )
                YiJiLines(item.almanac)
                // Each reason and timing line appears only when it has content; good and bad
                // reasons are joined with a full-width semicolon.
                if (item.reasons.good.isNotEmpty()) DetailLine("吉因", item.reasons.good.joinToString("；"))
                if (item.reasons.bad.isNotEmpty()) DetailLine("凶因", item.reasons.bad.joinToString("；"))
                if (item.reasons.conflict.isNotBlank()) DetailLine("冲煞", item.reasons.conflict)
                if (item.timing.good.isNotEmpty()) DetailLine("吉时", slotsText(item.timing.good))
                if (item.timing.bad.isNotEmpty()) DetailLine("凶时", slotsText(item.timing.bad))
                if (item.timing.summary.isNotBlank()) Text(item.timing.summary, color = palette.muted, fontSize = 13.sp)
                if (item.conclusion.isNotBlank()) Text(item.conclusion, color = palette.text, fontSize = 14.sp)
            }
        }
    }
}

/**
 * Prefers labelText and falls back to label when it is blank: slots with labelText "" and label
 * "X", then labelText "Y", give "X Y".
 */
private fun slotsText(slots: List<ZedayTimeSlot>): String =
    slots.joinToString(" ") { it.labelText.ifBlank { it.label } }

/**
 * A stateless full-width outlined field with the 14.dp rounded shape also used by DateSelectField;
 * the caller owns the value and applies each change.
 */
@Composable
internal fun LightField(value: String, onValueChange: (String) -> Unit, singleLine: Boolean) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        singleLine = singleLine,
        shape = RoundedCornerShape(14.dp)
    )
}

@Composable
internal fun DateSelectField(text: String, onClick: () -> Unit) {
    // The inner text fills the button width, so the date reads from the start edge instead of
    // being centered.
    OutlinedButton(onClick = onClick, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp)) {
        Text(text, modifier = Modifier.fillMaxWidth(), color = LocalAppPalette.current.text)
    }
}

/**
 * Hour chips with tighter 6.dp spacing, where a chip is selected when its value equals the
 * selected string.
 */
@Composable
internal fun HourSelector(options: List<ZedayHourOption>, selected: String, onSelected: (ZedayHourOption) -> Unit) =
    OptionChips(options, { it.value == selected }, { it.label }, onSelected, spacing = 6.dp)

/** A wrapping row of filter chips, one per option. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun <T> OptionChips(
    options: List<T>,
    isSelected: (T) -> Boolean,
    label: (T) -> String,
    onSelected: (T) -> Unit,
    spacing: Dp = 8.dp
) {
    // FlowRow wraps chips onto new lines when they don't fit. A chip counts as selected whenever
    // isSelected returns true, so several can appear selected at once.
    FlowRow(horizontalArrangement = Arrangement.spacedBy(spacing)) {
        options.forEach { option ->
            FilterChip(selected = isSelected(option), onClick = { onSelected(option) }, label = { Text(label(option)) })
        }
    }
}

/** The Material 3 picker keeps dates as UTC midnight millis, so they are read back in UTC. */
internal fun millisToLocalDate(millis: Long): LocalDate =
    Instant.ofEpochMilli(millis).atZone(ZoneOffset.UTC).toLocalDate()

/** Date dialog for a yyyy-MM-dd field; a blank or unreadable value opens with nothing chosen. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun SelectDateDialog(initialDate: String, onDismiss: () -> Unit, onConfirm: (String) -> Unit) {
    // Start of day in UTC mirrors millisToLocalDate, so a value round-trips unchanged:
    // "1970-01-01" becomes 0 and reads back as "1970-01-01". A parse failure becomes null.
    val initialMillis = runCatching {
        LocalDate.parse(initialDate).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
    }.getOrNull()
    // The picker state is remembered, so initialDate is read only when the dialog first appears.
    val state = rememberDatePickerState(initialSelectedDateMillis = initialMillis)
    DatePickerDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = {
                    state.selectedDateMillis?.let { onConfirm(millisToLocalDate(it).toString()) }
                    onDismiss()
                }
            ) { Text("确定") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } }
    ) {
        // headline = null removes the picker's default headline, leaving only the custom title.
        DatePicker(state = state, title = { DatePickerTitle(state)() }, headline = null)
    }
}
