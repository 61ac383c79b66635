/*
 * Shows either a remote page or an HTML string in a WebView, taking content, title and back-button
 * label from intent extras. The companion's open starts it with HTML only, and the client hands
 * links to other apps, showing a toast when none can open them.
 */
package huss.john.djbible

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import app.ui.BaseActivity

class WebViewActivity : BaseActivity() {
    private var webView: WebView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.webview)
        title = intent.getStringExtra("title")
        setBackLabel(intent.getStringExtra("backButtonText"))
        webView = findViewById<WebView>(R.id.webview)
        val url = intent.getStringExtra("url")
        val html = intent.getStringExtra("html")
        // A url extra takes precedence over html; with neither, the view stays empty.
        if (url != null) {
            webView?.loadUrl(url)
        } else if (html != null) {
            webView?.loadDataWithBaseURL(null, html, "text/html", "utf-8", null)
        }
        webView?.setWebViewClient(object : WebViewClient() {
            override fun shouldOverrideUrlLoading(
                view: WebView,
                url: String
            ): Boolean {
                if (url != intent.getStringExtra("url")) { // Links other than the page's own url open in an external viewer
                    // This local intent shadows the activity's intent inside the block.
                    val intent = Intent(Intent.ACTION_VIEW).apply {
                        setDataAndType(Uri.parse(url), "text/html")
                    }
                    try {
                        startActivity(intent)
                    } catch (ex: ActivityNotFoundException) {
                        Toast.makeText(this@WebViewActivity, "Unable to find an app to open this link.", Toast.LENGTH_SHORT).show()
                    }
                }
                // Returning true means the WebView never follows a navigation itself, so a
                // navigation to the url extra is just dropped.
                return true
            }
        })
    }

    companion object {
        @JvmStatic
        fun open(
            callingActivity: Activity,
            html: String?,
            title: String?,
            backButtonText: String?
        ) {
            // No url extra is set, so in the client above every clicked link differs from the null
            // url and goes to an external app.
            val intent = Intent(callingActivity, WebViewActivity::class.java)
            intent.putExtra("html", html)
            intent.putExtra("title", title)
            intent.putExtra("backButtonText", backButtonText)
            callingActivity.startActivity(intent)
        }
    }
}
