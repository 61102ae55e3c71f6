package com.galvivo.protocol

import com.galvivo.core.Configuration
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap

/**
 * Addresses of the SDK's server APIs, all built on one setting, [Configuration.serverUrl]
 * (the `serverUrl` of the SDK's XML configuration), and the mirror servers the server names.
 */
object UrlManager {
    private val server: String
        get() = Configuration.serverUrl.trimEnd('/')

    /** Main server address to mirror server address. */
    private val mirrorUrls = ConcurrentHashMap<String, String>()

    /** Takes the server's mirror list: each name is a main server address, its value that server's mirror. */
    @JvmStatic
    fun setMirrorUrl(mirrorDomains: JSONObject) {
        mirrorDomains.keys().forEach { domain ->
            mirrorDomains.optString(domain).takeIf { it.isNotBlank() }?.let { mirrorUrls[domain.trimEnd('/')] = it.trimEnd('/') }
        }
    }

    /** The same address on the mirror of its server, or null when that server has no mirror. */
    @JvmStatic
    fun getMirrorUrl(url: String): String? = mirrorUrls.entries
        .firstOrNull { url.startsWith(it.key) }
        ?.let { it.value + url.removePrefix(it.key) }

    object Chat {
        val socketToken: String get() = "$server/chat/user/socket-token"
        val createChannel: String get() = "$server/chat/channel/create"
        val channel: String get() = "$server/chat/channel"
        val enterChannel: String get() = "$server/chat/channel/enter"
        val exitChannel: String get() = "$server/chat/channel/exit"
        val channelMembers: String get() = "$server/chat/channel/members"
        val channels: String get() = "$server/chat/channels"
        val userChannels: String get() = "$server/chat/user/channels"
        val block: String get() = "$server/chat/user/block"
        val unblock: String get() = "$server/chat/user/unblock"
        val blocks: String get() = "$server/chat/user/blocks"
    }

    object AuthV4 {
        val signIn: String get() = "$server/auth/v4/signin"
        val signInIdp: String get() = "$server/auth/v4/signin/idp"
        val signInPlayer: String get() = "$server/auth/v4/signin/player"
        val oauthToken: String get() = "$server/auth/v4/oauth/token"
        val signOut: String get() = "$server/auth/v4/signout"
        val idp: String get() = "$server/auth/v4/idp"
        val selectIdp: String get() = "$server/auth/v4/select-idp"
        val customAuthSignInIdp: String get() = "$server/auth/v4/signin/custom"
        val connect: String get() = "$server/auth/v4/connect"
        val disconnect: String get() = "$server/auth/v4/disconnect"
        val policy: String get() = "$server/auth/v4/policy"
        val blacklist: String get() = "$server/auth/v4/blacklist"
        val profile: String get() = "$server/auth/v4/profile"
        val playerDelete: String get() = "$server/auth/v4/player/delete"
        val idpUid: String get() = "$server/auth/v4/idp-uid"
        val gamerId: String get() = "$server/auth/v4/gamer-id"
    }

    object IapV4 {
        val marketConnect: String get() = "$server/iap/v4/market-connect"
        val prePurchase: String get() = "$server/iap/v4/pre-purchase"
    }

    /** Matchmaking; the match id, group code and kicked player go in the query. */
    object MatchMaking {
        val request: String get() = "$server/matchmaking/request"
        val group: String get() = "$server/matchmaking/group"
        val groupByCode: String get() = "$server/matchmaking/group/code"
        val groupJoin: String get() = "$server/matchmaking/group/join"
        val groupLeave: String get() = "$server/matchmaking/group/leave"
        val groupKick: String get() = "$server/matchmaking/group/kick"
        val groupMember: String get() = "$server/matchmaking/group/member"
        val groupRequest: String get() = "$server/matchmaking/group/request"
    }

    /** The SDK's web pages, shown in HiveUiActivity; each answers through a `hive://` address. */
    object AuthV4Web {
        val signIn: String get() = "$server/web/signin"
        val membership: String get() = "$server/web/membership"
        val profile: String get() = "$server/web/profile"
        val inquiry: String get() = "$server/web/inquiry"
        val myInquiry: String get() = "$server/web/my-inquiry"
        val chatbotInquiry: String get() = "$server/web/chatbot-inquiry"
        val adultConfirm: String get() = "$server/web/adult-confirm"
        val conflictSelection: String get() = "$server/web/conflict-selection"
    }

    object PromotionV2 {
        val init: String get() = "$server/promotion/v2/init"
        val badge: String get() = "$server/promotion/v2/badge"
        val newsLogOpen: String get() = "$server/promotion/v2/news-log/open"
        val newsLogClick: String get() = "$server/promotion/v2/news-log/click"
        val cpi: String get() = "$server/promotion/v2/cpi"
    }

    object Provision {
        val metadataInitInteraction: String get() = "$server/provision/metadata-init-interaction"
        val getAgreement: String get() = "$server/provision/get-agreement"
        val integration: String get() = "$server/provision/integration"
        val addDownload: String get() = "$server/provision/add-download"
        val maintenance: String get() = "$server/provision/maintenance"
        val addSetInfo: String get() = "$server/provision/add-set-info"
        val agreementDetermineBasePlayer: String get() = "$server/provision/agreement-determine-base-player"
        val noticePopupSettleBill: String get() = "$server/provision/notice-popup-settle-bill"
    }

    object Analytics {
        val log: String get() = "$server/analytics/log"
    }

    object PushV4 {
        val fcmInfo: String get() = "$server/push/v4/fcm-info"
        val registerToken: String get() = "$server/push/v4/register-token"
    }

    object Fcm {
        /** The Firebase api key used when the push server gives none: the SDK has none of its own here. */
        fun getApiKey(): String = ""
    }
}
