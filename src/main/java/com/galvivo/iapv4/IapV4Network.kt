package com.galvivo.iapv4

import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.core.HiveKeys
import com.galvivo.protocol.Protocol
import com.galvivo.protocol.UrlManager
import com.galvivo.protocol.iapv4.IapV4
import com.galvivo.protocol.iapv4.MarketConnect
import com.galvivo.standalone.HiveLifecycle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The IAP server's APIs. Each carries the game, the device and the signed-in player, and runs on
 * an IO thread.
 */
object IapV4Network {
    /** The purchase steps the IAP server is told of, with their addresses. */
    enum class REQUEST_NETWORK_API(val url: () -> String) {
        REQUEST_PRE_PURCHASE({ UrlManager.IapV4.prePurchase })
    }

    private fun <T : IapV4> Protocol<T>.setPlayerParams() {
        setParam(HiveKeys.KEY_appid, ConfigurationImpl.appId)
        setParam(HiveKeys.KEY_did, HiveLifecycle.did)
        setParam(HiveKeys.KEY_player_id, HiveLifecycle.account.vid)
        setParam(HiveKeys.KEY_player_token.value, HiveLifecycle.account.vidSession)
    }

    /** The markets the game sells through and their product ids. */
    suspend fun marketConnect(): MarketConnect = withContext(Dispatchers.IO) {
        val protocol = Protocol { MarketConnect() }
        protocol.setPlayerParams()
        protocol.request()
    }

    /** Sends [body] to the purchase step [api], in the selected market. */
    suspend fun purchase(api: REQUEST_NETWORK_API, body: JSONObject): IapV4 = withContext(Dispatchers.IO) {
        val protocol = Protocol { IapV4(api.url) }
        protocol.setParams(body)
        protocol.setParam("market_id", IapV4Impl.selectedMarket)
        protocol.setPlayerParams()
        protocol.request()
    }
}
