// Stand-in for the ads SDK (not served here): an ad error with its code and message.
package com.google.android.gms.ads

open class AdError(val code: Int, val message: String)
