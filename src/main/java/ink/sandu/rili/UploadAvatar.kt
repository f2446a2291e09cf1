/*
 * Reads a picked image fully into memory, rejects it above 3 MB, and uploads it with its MIME type
 * under the current session token.
 */
package ink.sandu.rili

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import ink.sandu.rili.data.AppRepository
import ink.sandu.rili.data.MemberAuthResponse

internal suspend fun uploadAvatar(
    context: Context,
    uri: Uri,
    repository: AppRepository,
    tokenState: MutableState<String>
): MemberAuthResponse {
    val bytes = context.contentResolver.openInputStream(uri)?.use { stream ->
        stream.readBytes()
    } ?: error("无法读取所选图片")
    // 3 * 1024 * 1024 = 3,145,728 bytes; the whole stream is read before the check.
    if (bytes.size > 3 * 1024 * 1024) error("头像文件不能超过 3MB")
    val contentType = context.contentResolver.getType(uri).orEmpty()
    return repository.uploadMemberAvatar(
        tokenState.value,
        bytes,
        contentType
    )
}
