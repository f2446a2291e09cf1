/*
 * Dialog announcing a new release. It shows the version name, message and change log in a
 * scrollable body, plus download progress, a status message and an error when the caller supplies
 * them. The caller owns all download state; this dialog only reads the three download values and
 * reports its two buttons through onDownload and onDismiss.
 */
package ink.sandu.rili

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ink.sandu.rili.data.ReleaseInfo
import ink.sandu.rili.data.UpdateResponse

@Composable
internal fun UpdateDialog(
    update: UpdateResponse,
    onDismiss: () -> Unit,
    onDownload: (ReleaseInfo) -> Unit,
    downloadProgress: Int?,
    downloadMessage: String?,
    downloadError: String?
) {
    val palette = LocalAppPalette.current
    val release = update.release
    // A second tap while bytes are still arriving would start a second download into the same file.
    val downloading = downloadProgress != null && downloadProgress < 100 && downloadError == null
    // Tapping outside and the later button both only call onDismiss; whether the dialog closes is
    // up to the caller.
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = palette.updateSurface,
        titleContentColor = palette.text,
        textContentColor = palette.text,
        title = { Text("发现新版本 ${release.versionName}") },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                if (release.message.isNotBlank()) Text(release.message)
                release.changeLog.forEach { line -> Text("• $line", color = palette.muted) }
                // The bar stays visible once progress is known, including at 100 or after an
                // error; a value of 40 fills 0.4 of the track.
                if (downloadProgress != null) {
                    LinearProgressIndicator(
                        progress = { downloadProgress / 100f },
                        modifier = Modifier.fillMaxWidth(),
                        color = palette.primary,
                        trackColor = palette.accentSoft
                    )
                }
                downloadMessage?.let { Text(it, color = palette.muted) }
                downloadError?.let { Text(it, color = palette.festival) }
            }
        },
        confirmButton = {
            TextButton(onClick = { onDownload(release) }, enabled = !downloading) { Text("立即更新") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("稍后") }
        }
    )
}
