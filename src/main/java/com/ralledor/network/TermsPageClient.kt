/*
 * Calls the supplied read-progress update once a page has finished loading, queued on the WebView.
 */
package com.ralledor.network

import android.webkit.WebView
import android.webkit.WebViewClient

class TermsPageClient(
    private val webView: WebView,
    private val updateReadProgress: () -> Unit
) : WebViewClient() {
    override fun onPageFinished(view: WebView?, url: String?) {
        // Posted to run after the current callback.
        webView.post { updateReadProgress() }
    }
}
