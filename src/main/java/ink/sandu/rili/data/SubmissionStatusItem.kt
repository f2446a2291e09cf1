package ink.sandu.rili.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 我的投稿或反馈中的一条记录及其审核状态。 */
@Serializable
data class SubmissionStatusItem(
    val id: Int = 0,
    val title: String = "",
    val status: String = "",
    @SerialName("status_text") val statusText: String = "",
    @SerialName("created_at") val createdAt: String = "",
    val number: String = "",
)
