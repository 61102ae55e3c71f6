package com.galvivo.core

/**
 * The web views' cookies.
 */
object CookieManager {
    /** Expires every cookie the web views hold for [url]. */
    fun removeCookie(url: String) {
        val cookies = android.webkit.CookieManager.getInstance()
        cookies.getCookie(url)?.split(';')?.map { it.substringBefore('=').trim() }?.filter { it.isNotEmpty() }?.forEach {
            cookies.setCookie(url, "$it=; Max-Age=0")
        }
        cookies.flush()
    }
}
