/*
 * Immutable form state: activity code, day range, strong-only flag, and optional names and birth
 * details for two people.
 */
package ink.sandu.rili

data class ZedayForm(
    val activity: String = "jiehun",
    val rangeDays: Int = 90,
    val strongOnly: Boolean = false,
    val name: String = "",
    val birthDate: String = "",
    val birthHour: String = "",
    val partnerName: String = "",
    val partnerBirthDate: String = "",
    val partnerBirthHour: String = "",
)
