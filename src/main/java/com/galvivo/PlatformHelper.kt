package com.galvivo

import com.galvivo.logger.LoggerImpl
import com.galvivo.platformhelper.PlatformHelperImpl

/**
 * The platform helper a game calls: the in-app web view.
 */
object PlatformHelper {
    const val TAG = "PlatformHelper"

    /** The page to open: its address, whether the signed-in player's session is posted to it, and the game's own post data (JSON). */
    class InAppWebViewParam @JvmOverloads constructor(
        val url: String,
        val useUserSession: Boolean = false,
        val postData: String? = null,
    )

    interface InAppWebViewListener {
        /** The web view closed; [result] tells whether the page got the data asked for. */
        fun onClosed(result: ResultAPI)
    }

    /** Opens [param]'s page in a full-screen web view over the game's current activity. */
    @JvmStatic
    fun showInAppWebView(param: InAppWebViewParam, listener: InAppWebViewListener) {
        LoggerImpl.apiCalledLog(TAG, "showInAppWebView ${param.url}")
        PlatformHelperImpl.showInAppWebView(param, listener)
    }
}
