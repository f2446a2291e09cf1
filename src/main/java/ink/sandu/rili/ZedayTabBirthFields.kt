package ink.sandu.rili

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ink.sandu.rili.data.ZedayHourOption

/**
 * Draws the birth-data inputs for the user and, when enabled, for a partner, but holds no state of
 * its own: every edit goes straight into the caller's MutableState holders, so the caller must
 * keep them alive across recompositions.
 */
@Composable
internal fun ZedayTabBirthFields(
    palette: AppPalette,
    name: MutableState<String>,
    datePickerTarget: MutableState<String?>,
    hourOptions: List<ZedayHourOption>,
    birthHour: MutableState<String>,
    showPartnerProfile: Boolean,
    birthDate: MutableState<String>,
    partnerName: MutableState<String>,
    partnerBirthHour: MutableState<String>,
    partnerBirthDate: MutableState<String>
) {
    Column(
        modifier = Modifier.padding(top = 12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(text = "本人姓名", color = palette.muted, fontSize = 12.sp)
        LightField(value = name.value, onValueChange = {
            name.value = it
        }, singleLine = false)
        // Dates are never typed here; a tap only sets datePickerTarget to "birth", so the caller's
        // picker must read that tag to know which date to fill. A blank birthDate shows the label
        // instead.
        DateSelectField(
            text = birthDate.value.ifBlank { "本人出生日期" },
            onClick = {
                datePickerTarget.value = "birth"
            }
        )
        // Only the chosen option's value string is stored, and that same string is passed back as
        // selected.
        HourSelector(
            options = hourOptions,
            selected = birthHour.value,
            onSelected = {
                birthHour.value = it.value
            }
        )
        // Hiding this block does not clear partnerName or the partner dates, so earlier entries
        // stay in state while showPartnerProfile is false.
        AnimatedVisibility(visible = showPartnerProfile) {
            Column(
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text(text = "对方姓名", color = palette.muted, fontSize = 12.sp)
                LightField(value = partnerName.value, onValueChange = {
                    partnerName.value = it
                }, singleLine = false)
                // The separate "partner_birth" tag lets the one shared datePickerTarget tell the
                // two dates apart; this function never resets it to null.
                DateSelectField(
                    text = partnerBirthDate.value.ifBlank { "对方出生日期" },
                    onClick = {
                        datePickerTarget.value = "partner_birth"
                    }
                )
                // Uses the same hourOptions as the user's selector, writing into partnerBirthHour
                // instead.
                HourSelector(
                    options = hourOptions,
                    selected = partnerBirthHour.value,
                    onSelected = {
                        partnerBirthHour.value = it.value
                    }
                )
            }
        }
    }
}
