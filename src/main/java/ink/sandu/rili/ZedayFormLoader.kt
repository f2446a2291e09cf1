/*
 * Copies the activity, range, strong-only flag and the birth details of both the person and the
 * partner from a ZedayForm into a repository zeday query, returning its response.
 */
package ink.sandu.rili

import ink.sandu.rili.data.ZedayResponse

internal class ZedayFormLoader(
    private val model: MainViewModel,
    private val form: ZedayForm
) {
    suspend operator fun invoke(): ZedayResponse = model.repository.loadZeday(
        activity = form.activity,
        rangeDays = form.rangeDays,
        strongOnly = form.strongOnly,
        name = form.name,
        birthDate = form.birthDate,
        birthHour = form.birthHour,
        partnerName = form.partnerName,
        partnerBirthDate = form.partnerBirthDate,
        partnerBirthHour = form.partnerBirthHour
    )
}
