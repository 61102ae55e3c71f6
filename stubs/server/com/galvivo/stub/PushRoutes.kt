/*
 * Stand-in for the SDK maker's push server (/push/v4/...), installed on a StandInServer. It gives
 * each game (by appid) a Firebase project of its own, made on first ask, and keeps the push tokens
 * devices register, one per device and push type, with the player and the push consent sent.
 */
package com.galvivo.stub

import com.galvivo.stub.StandInServer.Companion.body
import com.galvivo.stub.StandInServer.Companion.json
import org.json.JSONObject
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.random.Random

class PushRoutes(server: StandInServer) {
    class Project(val apiKey: String, val projectId: String, val applicationId: String, val senderId: String)

    class Registration(val did: String, val vid: String?, val pushType: String, val token: String, val agreeNotice: Boolean, val agreeNight: Boolean)

    val projects = ConcurrentHashMap<String, Project>()

    /** The registered tokens by "did/push type". */
    val registrations = ConcurrentHashMap<String, Registration>()

    init {
        server.route("POST", "/push/v4/fcm-info") { request ->
            val appId = body(request).optString("appid")
            if (appId.isBlank() || appId == "null") return@route json(-1, JSONObject())
            val project = projects.getOrPut(appId) {
                val sender = Random.nextLong(100_000_000_000, 999_999_999_999).toString()
                Project(UUID.randomUUID().toString(), appId.replace('.', '-'), "1:$sender:android:${UUID.randomUUID().toString().take(16)}", sender)
            }
            json(0, JSONObject().put("data", JSONObject().put("api_key", project.apiKey).put("project_id", project.projectId)
                .put("application_id", project.applicationId).put("sender_id", project.senderId)))
        }
        server.route("POST", "/push/v4/register-token") { request ->
            val fields = body(request)
            val did = fields.optString("did").takeUnless { it.isBlank() || it == "null" }
            val token = fields.optString("token").takeUnless { it.isBlank() || it == "null" }
            if (did == null || token == null) return@route json(-1, JSONObject())
            val type = fields.optString("push_type")
            registrations["$did/$type"] = Registration(did, fields.optString("vid").takeUnless { fields.isNull("vid") }, type, token,
                fields.optBoolean("agree_notice"), fields.optBoolean("agree_night"))
            json()
        }
    }
}
