package ink.sandu.rili

private data class SubmissionDeviceMetadata(
    val installId: String,
    val deviceModel: String,
    val osVersion: String
)
