package ink.sandu.rili

import android.content.Context
import android.os.Build
import ink.sandu.rili.analytics.AppAnalyticsReporter

internal data class SubmissionDeviceMetadata(
    val installId: String,
    val deviceModel: String,
    val osVersion: String
)

// The install id is the one launch reports use, so the server can join submissions and members to
// the same install.
internal fun submissionDeviceMetadata(context: Context): SubmissionDeviceMetadata {
    val device = AppAnalyticsReporter.analyticsDevice(context.applicationContext)
    return SubmissionDeviceMetadata(
        installId = device.installId,
        deviceModel = device.deviceModel,
        osVersion = Build.VERSION.RELEASE.orEmpty()
    )
}
