package com.ralledor.network

import android.webkit.WebView
import android.webkit.WebViewClient
import kotlin.jvm.internal.Ref

class TermsPageClient(
    private val webView: WebView,
    private val updateReadProgress: Ref.ObjectRef<() -> Unit>
) : WebViewClient() {
    override fun onPageFinished(view: WebView?, url: String?) {
        // Posted to run after the current callback. It throws if the progress callback was never
        // assigned.
        webView.post {
            val update = updateReadProgress.element
                ?: throw UninitializedPropertyAccessException("updateReadProgress")
            update()
        }
    }
}
