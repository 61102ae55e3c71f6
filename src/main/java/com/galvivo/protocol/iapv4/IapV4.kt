package com.galvivo.protocol.iapv4

import com.galvivo.core.Response
import com.galvivo.protocol.JsonRequest
import com.galvivo.protocol.UrlManager
import org.json.JSONArray

/**
 * Base of the IAP server's requests: each is a POST of its JSON parameters to [url].
 */
open class IapV4(private val address: () -> String) : JsonRequest() {
    override val url get() = address()

    lateinit var response: IapV4Response
        private set

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = IapV4Response(coreResponse)
    }
}

/** The markets the game sells through, each with its product ids ("market": [{id, pid, subscription_pid}]). */
class MarketConnect : IapV4({ UrlManager.IapV4.marketConnect }) {
    class Market(val id: Int, val marketPidList: List<String>, val marketSubscriptionPidList: List<String>)

    val markets: List<Market>
        get() {
            val list = response.contentJSONObject.optJSONArray("market") ?: JSONArray()
            return (0 until list.length()).mapNotNull { list.optJSONObject(it) }.map {
                Market(it.optInt("id"), strings(it.optJSONArray("pid")), strings(it.optJSONArray("subscription_pid")))
            }
        }

    private fun strings(array: JSONArray?) = (0 until (array?.length() ?: 0)).map { array!!.optString(it) }
}
