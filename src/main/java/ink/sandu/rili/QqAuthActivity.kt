package ink.sandu.rili

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback

class QqAuthActivity : ComponentActivity() {

    private var webView: WebView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val loginUrl = intent.getStringExtra(EXTRA_URL).orEmpty()

        // A missing extra becomes "" through orEmpty and fails this check too. In that case an
        // error is recorded before any WebView exists, so webView stays null and onDestroy skips
        // it.
        if (!loginUrl.startsWith("https://")) {
            MemberSessionStore.savePendingQqError(this, "QQ 登录地址无效，请重试")
            finish()
            return
        }

        val newWebView = WebView(this).apply {
            setBackgroundColor(Color.WHITE)
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.setAllowFileAccess(false)
            settings.setAllowContentAccess(false)
            // Both overloads route to handleUrl, and returning true stops the WebView from loading
            // that URL itself.
            webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(
                    view: WebView,
                    request: WebResourceRequest
                ): Boolean {
                    return handleUrl(request.url)
                }

                @Deprecated("Kept for Android WebView compatibility")
                override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                    return handleUrl(Uri.parse(url))
                }
            }
        }
        webView = newWebView
        // Cookies, including third-party cookies for this WebView, are accepted so the login page
        // can keep its session.
        CookieManager.getInstance().apply {
            setAcceptCookie(true)
            setAcceptThirdPartyCookies(newWebView, true)
        }
        setContentView(newWebView)
        newWebView.loadUrl(loginUrl)

        // Back walks the WebView history first and only closes the screen when there is no earlier
        // page.
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    val currentWebView = webView
                    if (currentWebView != null && currentWebView.canGoBack()) {
                        currentWebView.goBack()
                    } else {
                        finish()
                    }
                }
            }
        )
    }

    // Catches the app's own auth callback and hands QQ app schemes over to the system.
    private fun handleUrl(uri: Uri): Boolean {
        if (uri.scheme == "shuizurili" && uri.host == "auth" && uri.path == "/qq") {
            val code = uri.getQueryParameter("code").orEmpty()
            if (code.isNotBlank()) {
                MemberSessionStore.savePendingQqCode(this, code)
            } else {
                MemberSessionStore.savePendingQqError(
                    this,
                    uri.getQueryParameter("message").orEmpty().ifBlank {
                    "QQ 授权未完成，请重试"
                })
            }
            finish()
            return true
        }

        // Returning false lets the WebView load http, https and any other non-QQ scheme itself.
        if (!isQqAppScheme(uri.scheme)) {
            return false
        }

        // A failure only shows a toast, and true is returned in every case, so the WebView never
        // tries to load the QQ scheme.
        try {
            startActivity(Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE))
        } catch (_: ActivityNotFoundException) {
            Toast.makeText(this, "未找到可完成授权的 QQ App，请确认已安装并登录 QQ", Toast.LENGTH_LONG).show()
        } catch (_: SecurityException) {
            Toast.makeText(this, "当前手机不允许唤起 QQ，请在系统设置中允许打开外部应用", Toast.LENGTH_LONG).show()
        }
        return true
    }

    override fun onDestroy() {
        // Swapping in a plain WebViewClient detaches handleUrl before destroy, so late navigations
        // can't reach a finished activity.
        webView?.apply {
            stopLoading()
            webViewClient = WebViewClient()
            destroy()
        }
        super.onDestroy()
    }

    companion object {
        const val EXTRA_URL = "qq_login_url"
    }
}

/**
 * The match ignores case, so "MQQ" counts. A null scheme yields null, which is not in the set, so
 * the result is false.
 */
fun isQqAppScheme(scheme: String?): Boolean {
    return scheme?.lowercase() in setOf(
        "wtloginmqq",
        "mqqapi",
        "mqqopensdkapi",
        "mqq",
        "tim"
    )
}
