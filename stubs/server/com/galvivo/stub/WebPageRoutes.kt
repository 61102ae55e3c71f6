/*
 * Stand-in for the SDK maker's web pages (/web/...) that the SDK's screens open in HiveUiActivity:
 * plain HTML, each answering the SDK through a `hive://` link (or a link here that records the
 * answer and sends the page on to one). The sign-in selection page offers the server's providers,
 * the conflict page the players it was posted, the membership page makes a member for the device.
 * Also the terms of setup (/provision/get-agreement, with its page, answered through the SDK's
 * JavaScript bridge, and the review page; add-set-info records
 * a device's agreement), the maintenance notices of setup's answer (those AuthV4Routes answers
 * checkMaintenance with) and its blocked-country notices, what setup's metadata and an auto sign-in add for this part, and the device
 * check, real-name and repayment pages of the outside modules' stand-ins (stubs/modules).
 */
package com.galvivo.stub

import com.galvivo.stub.StandInServer.Companion.body
import com.galvivo.stub.StandInServer.Companion.json
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

class WebPageRoutes(private val server: StandInServer, private val auth: AuthV4Routes) {
    private val nextMemberId = AtomicLong(5000)

    /** The terms setup offers while the device has not agreed; each is a type with its page. */
    var terms = listOf("terms", "privacy")

    /** Devices (did) whose player sent the terms it agreed to; they are not asked again. */
    val agreedDevices: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** Whether the game checks players' devices after sign-in, and the blocked-country notices of setup's metadata. */
    var deviceManagement = false
    val blockedCountryNotices = JSONArray()

    /** Each player's devices: the first device checked is the player's; another is refused. */
    val devices = ConcurrentHashMap<Long, String>()

    /** Players who still must pass real-name verification, or settle a refund, before playing. */
    val realNameDue: MutableSet<Long> = ConcurrentHashMap.newKeySet()
    val refundDue: MutableSet<Long> = ConcurrentHashMap.newKeySet()

    init {
        // A player due a step is told so when it signs in.
        auth.metadataExtra = { data -> data.put("device_management", deviceManagement).put("maintenance", blockedCountryNotices) }
        auth.signInStep = { player -> if (player.id in realNameDue) "real_name_verification" else if (player.id in refundDue) "refund_user" else null }
        page("/web/inquiry", "Inquiry") { link("hive://close", "Close") }
        page("/web/my-inquiry", "My inquiry") { link("hive://close", "Close") }
        page("/web/chatbot-inquiry", "Chatbot") { "<p>${it.optString("additional_info")}</p>" + link("hive://close", "Close") }
        page("/web/profile", "Profile of ${'$'}{target_player_id}") { link("hive://close", "Close") }
        page("/web/adult-confirm", "Adult confirmation") { link("hive://close?confirmed=1", "I am an adult") }
        page("/web/terms", "Terms") { fields ->
            // Setup's terms step posts the agreements it asks for and is answered through the page's bridge.
            val asked = fields.optJSONArray("agreement") ?: return@page link("hive://close", "Close")
            (0 until asked.length()).joinToString("") { asked.getJSONObject(it).let { a -> "<p>${a.optString("type")} (${a.optString("view_mode")})</p>" } } +
                """<p><label><input type="checkbox" id="u13"> I am under 13</label></p>
                <p><label><input type="checkbox" id="ads" checked> Use my advertising id</label></p>
                <button onclick="hiveAgreement.agree(JSON.stringify({age_gate_u13: u13.checked ? 1 : 0, advertisingId: ads.checked}))">Agree</button>
                <button onclick="hiveAgreement.decline()">Decline</button>"""
        }
        page("/web/device-management", "Devices of ${'$'}{player_id}") { link("hive://close", "Close") }
        page("/web/signin", "Sign in") { auth.providers.joinToString("") { link("hive://signin?provider=$it", it) } }
        page("/web/conflict-selection", "Which player?") { fields ->
            val players = fields.optJSONArray("data") ?: JSONArray()
            (0 until players.length()).joinToString("") {
                val id = players.getJSONObject(it).optLong("player_id")
                link("hive://select?player_id=$id", "Player $id")
            }
        }
        page("/web/membership", "Membership sign-in") {
            val id = nextMemberId.incrementAndGet()
            link("hive://login?user_id=$id&session=member-$id-${it.optString("did")}", "Sign in as member $id")
        }
        page("/web/real-name", "Real-name verification") { link("${server.url}/web/real-name/done?player_id=${it.optString("player_id")}", "Verify") }
        page("/web/repayment", "Repayment") { link("${server.url}/web/repayment/done?player_id=${it.optString("player_id")}", "Pay") }
        server.route("GET", "/web/real-name/done") { done(realNameDue, it) }
        server.route("GET", "/web/repayment/done") { done(refundDue, it) }

        server.route("POST", "/provision/get-agreement") { request ->
            val did = body(request).optString("did")
            val list = JSONArray()
            if (did !in agreedDevices) terms.forEach { list.put(JSONObject().put("type", it).put("show", true).put("url", "${server.url}/web/terms?type=$it").put("scheme", "")) }
            json(0, JSONObject().put("data", JSONObject().put("agreement", list).put("review_url", "${server.url}/web/terms").put("maintenance", JSONArray(auth.maintenance))))
        }
        // The terms a device agreed to come with the player's first sign-in on it.
        server.route("POST", "/provision/add-set-info") { request ->
            val fields = body(request)
            if (fields.optJSONArray("agreement") != null) agreedDevices.add(fields.optString("did"))
            json()
        }
        server.route("POST", "/device/check") { request ->
            val fields = body(request)
            val owner = devices.putIfAbsent(fields.optLong("player_id"), fields.optString("did"))
            if (owner == null || owner == fields.optString("did")) json() else json(-1, JSONObject())
        }
    }

    private fun link(href: String, text: String) = """<a href="$href">$text</a>"""

    /** A page at [path] answering GET and POST; its body is built from the posted JSON fields. */
    private fun page(path: String, title: String, content: (JSONObject) -> String) {
        val handler = { request: RecordedRequest ->
            val fields = if (request.method == "POST") runCatching { body(request) }.getOrDefault(JSONObject()) else JSONObject()
            val heading = Regex("""\$\{(\w+)}""").replace(title) { fields.optString(it.groupValues[1]) }
            MockResponse().setHeader("Content-Type", "text/html; charset=utf-8")
                .setBody("<html><body><h1>$heading</h1>${content(fields)}</body></html>")
        }
        server.route("GET", path, handler)
        server.route("POST", path, handler)
    }

    private fun done(due: MutableSet<Long>, request: RecordedRequest): MockResponse {
        due.remove(request.requestUrl?.queryParameter("player_id")?.toLongOrNull())
        return MockResponse().setResponseCode(302).setHeader("Location", "hive://close?done=1")
    }
}
