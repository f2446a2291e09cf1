/*
 * Trades a QQ login code for a member session, forwarding only the install ID from the device
 * metadata.
 */
package ink.sandu.rili

import ink.sandu.rili.data.AppRepository
import ink.sandu.rili.data.MemberAuthResponse

internal suspend fun exchangeQq(
    repository: AppRepository,
    code: String,
    metadata: SubmissionDeviceMetadata
): MemberAuthResponse {
    return repository.exchangeQqLogin(
        code,
        metadata.installId
    )
}
