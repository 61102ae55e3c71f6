/*
 * Stand-in for the SDK maker's promotion server (/promotion/v2/...), installed on a StandInServer
 * next to the AuthV4Routes whose players it checks. The game's setup gives it its promotion pages
 * (addPage); it lists the pages of the asked type or contents key, gives a badge for each listed
 * page the player has not opened yet, records news opens and clicks and the CPI reports, and
 * serves the pages and their banner images (a plain solid-colour placeholder per page).
 */
package com.galvivo.stub

import com.galvivo.stub.StandInServer.Companion.body
import com.galvivo.stub.StandInServer.Companion.json
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.concurrent.CopyOnWriteArrayList
import javax.imageio.ImageIO

class PromotionRoutes(private val server: StandInServer, private val auth: AuthV4Routes) {
    /** A promotion page: [type] is the list it is shown in ("banner", "news", "notice", "view", "board", "spot"). */
    class Page(val pid: String, val type: String, val contentKey: String, val bannerLink: String? = null,
               val interworkUrl: String? = null, val hasImage: Boolean = true, val color: Color = Color.ORANGE)

    class Report(val did: String, val playerId: String?, val authType: String, val version: String)

    private val pages = CopyOnWriteArrayList<Page>()

    /** The pids whose banner was logged as opened, and as clicked, oldest first. */
    val opened = CopyOnWriteArrayList<String>()
    val clicked = CopyOnWriteArrayList<String>()

    /** The CPI reports received, oldest first. */
    val reports = CopyOnWriteArrayList<Report>()

    fun addPage(page: Page) = pages.add(page)

    init {
        server.route("POST", "/promotion/v2/init") { request ->
            val fields = body(request)
            if (!known(fields)) return@route json(-9)
            val type = fields.optString("type_webview")
            val key = fields.optString("content_key").takeUnless { fields.isNull("content_key") }
            val listed = pages.filter { it.type == type && (key == null || it.contentKey == key) }
            json(0, JSONObject()
                .put("webview", JSONArray(listed.map { webView(it) }))
                .put("image_list", JSONArray(listed.filter { it.hasImage }.map { imageUrl(it) }))
                .put("activate_cross_pid_list", JSONArray(listed.map { it.pid }))
                .put("dont_show_again_period", 1))
        }
        server.route("POST", "/promotion/v2/badge") { request ->
            if (!known(body(request))) return@route json(-9)
            val badges = pages.filter { it.pid !in opened }.mapNotNull { page ->
                BADGE_TARGETS[page.type]?.let { JSONObject().put("target", it).put("contentsKey", page.contentKey).put("badgeType", "new") }
            }
            json(0, JSONObject().put("badge", JSONArray(badges)))
        }
        server.route("POST", "/promotion/v2/news-log/open") { request ->
            val pid = body(request).optString("pid")
            if (pages.none { it.pid == pid }) return@route json(404)
            opened.add(pid)
            json(200)
        }
        server.route("POST", "/promotion/v2/news-log/click") { request ->
            val fields = body(request)
            val pid = fields.optString("pid")
            if (pages.none { it.pid == pid }) return@route json(404)
            clicked.add(pid)
            json(200, JSONObject().put("id", clicked.size).put("tail", "${pid}-${fields.optString("did")}"))
        }
        server.route("POST", "/promotion/v2/cpi") { request ->
            val fields = body(request)
            if (!known(fields)) return@route json(-9)
            reports.add(Report(fields.optString("did"), fields.optString("player_id").takeUnless { fields.isNull("player_id") },
                fields.optString("auth_type"), fields.optString("download_info_version")))
            json()
        }
        server.route("POST", "/promotion/page") { request ->
            val page = pages.firstOrNull { it.pid == request.requestUrl?.queryParameter("pid") } ?: return@route MockResponse().setResponseCode(404)
            MockResponse().setHeader("Content-Type", "text/html").setBody("<html><body><h1>${page.pid}</h1></body></html>")
        }
        server.route("GET", "/promotion/image") { request ->
            val page = pages.firstOrNull { it.pid == request.requestUrl?.queryParameter("pid") } ?: return@route MockResponse().setResponseCode(404)
            val image = BufferedImage(64, 32, BufferedImage.TYPE_INT_RGB)
            image.createGraphics().apply { color = page.color; fillRect(0, 0, 64, 32) }
            val png = ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
            MockResponse().setHeader("Content-Type", "image/png").setBody(Buffer().write(png))
        }
    }

    /** A device the server provisioned, and a player id only with that player's session. */
    private fun known(fields: JSONObject): Boolean {
        if (fields.optString("did").isBlank()) return false
        if (fields.isNull("player_id") || fields.optString("player_id").isBlank()) return true
        return auth.players[fields.optLong("player_id")]?.session.let { it != null && it == fields.optString("player_token") }
    }

    /** The server's address by IP: Glide's HttpURLConnection tries only the first address of "localhost". */
    private val base get() = server.url.replace("//localhost:", "//127.0.0.1:")

    private fun imageUrl(page: Page) = "$base/promotion/image?pid=${page.pid}"

    private fun webView(page: Page) = JSONObject().put("pid", page.pid).put("content_key", page.contentKey)
        .put("type_webview", page.type).put("url", "$base/promotion/page?pid=${page.pid}")
        .apply {
            if (page.hasImage) put("banner_detail", JSONObject().put("image", imageUrl(page))
                .putOpt("banner_link", page.bannerLink).putOpt("interwork_url", page.interworkUrl))
        }

    companion object {
        private val BADGE_TARGETS = mapOf("news" to "news", "notice" to "notice", "view" to "customview", "board" to "customboard")
    }
}
