/*
 * Downloads a release APK and opens the system installer, reporting progress, messages and errors
 * by replacing the view model's state with copies. If an earlier download is still on disk and
 * progress stands at 100, the download is skipped and the installer is reopened. Otherwise the
 * download fields are reset, the APK is fetched while progress updates stream in, the file path is
 * recorded, and installation is attempted.
 */
package ink.sandu.rili

import android.content.Context
import ink.sandu.rili.data.ReleaseInfo
import ink.sandu.rili.update.UpdateManager
import java.io.File

internal class DownloadAndInstallUpdate(
    private val context: Context,
    private val model: MainViewModel,
    private val release: ReleaseInfo
) {
    suspend operator fun invoke() {
        val manager = UpdateManager(context.applicationContext)
        val existingApk = model.state.downloadedUpdatePath?.let(::File)
        // Both checks are needed: the file must still exist and progress must be 100, so a partial
        // or deleted download is fetched again.
        if (existingApk?.exists() == true && model.state.updateDownloadProgress == 100) {
            val opened = manager.installApk(existingApk)
            model.state = model.state.copy(
                updateDownloadMessage = if (opened) "正在打开安装界面" else "请先允许安装未知应用，返回后再点立即更新",
                updateDownloadError = null,
            )
            return
        }

        // Clearing the stored path first means a failed attempt can never reach the reuse branch
        // above.
        model.state = model.state.copy(
            updateDownloadProgress = 0,
            updateDownloadMessage = "准备下载",
            updateDownloadError = null,
            downloadedUpdatePath = null,
        )
        runCatching {
            val file = manager.downloadApk(
                downloadUrl = release.apkUrl,
                versionName = release.versionName.ifBlank { "latest" },
            ) { progress ->
                model.state = model.state.copy(
                    updateDownloadProgress = progress,
                    updateDownloadMessage = "正在下载 $progress%",
                )
            }
            model.state = model.state.copy(
                updateDownloadProgress = 100,
                updateDownloadMessage = "下载完成，正在打开安装界面",
                downloadedUpdatePath = file.absolutePath,
            )
            // On a false result the saved path is kept, so the next call goes straight to the
            // install shortcut.
            if (!manager.installApk(file)) {
                model.state = model.state.copy(
                    updateDownloadMessage = "请先允许安装未知应用，返回后再点立即更新",
                )
            }
        }.onFailure {
            // The exception's message is shown, or a fallback text when it has none.
            model.state = model.state.copy(
                updateDownloadMessage = null,
                updateDownloadError = it.message ?: "下载失败，请稍后重试",
            )
        }
    }
}
