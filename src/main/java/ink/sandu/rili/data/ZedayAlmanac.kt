package ink.sandu.rili.data

import kotlinx.serialization.Serializable

/**
 * 择日 · 宜忌。
 *
 * @param yi 宜（如 ["嫁娶","纳采","订盟","安床"]）
 * @param ji 忌（如 ["作灶","掘井"]）
 */
@Serializable
data class ZedayAlmanac(
    val yi: List<String> = emptyList(),
    val ji: List<String> = emptyList()
)
