// Stand-in for the ads SDK: the callbacks of an ad shown over the app.
package com.google.android.gms.ads

abstract class FullScreenContentCallback {
    open fun onAdDismissedFullScreenContent() = Unit

    open fun onAdFailedToShowFullScreenContent(error: AdError) = Unit
}
