/*
 * Receives the QQ auth callback as a deep-link intent and stores its code or error in
 * MemberSessionStore, following the same rules as QqAuthActivity.handleUrl. It then brings
 * MainActivity forward with open_member_center set and finishes.
 */
package ink.sandu.rili

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity

class QqAuthCallbackActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val data: Uri? = intent?.data
        val code = data?.getQueryParameter("code").orEmpty()
        if (code.isNotBlank()) {
            MemberSessionStore.savePendingQqCode(this, code)
        } else {
            MemberSessionStore.savePendingQqError(
                this,
                data?.getQueryParameter("message").orEmpty().ifBlank { "QQ 授权未完成，请重试" }
            )
        }
        // CLEAR_TOP together with SINGLE_TOP reuses an existing MainActivity, delivering this
        // intent through onNewIntent, instead of stacking a new copy.
        val intent = Intent(this, MainActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            putExtra("open_member_center", true)
        }
        startActivity(intent)
        finish()
    }
}
