package com.galvivo.push.local

import com.galvivo.Push
import org.json.JSONObject

/**
 * A registered local push: when it was registered (the device's elapsed and wall-clock times),
 * how long after that it fires ([triggerAtTime], ms), and the push itself.
 */
class PushResource(val packageName: String, val elapsedRealtime: Long, val currentTimeMillis: Long, val triggerAtTime: Long) {
    var data: Push.LocalPush? = null

    val noticeID: Int
        get() = data?.noticeID ?: 0

    fun toJSON(): JSONObject = JSONObject()
        .put("packageName", packageName).put("elapsedRealtime", elapsedRealtime)
        .put("currentTimeMillis", currentTimeMillis).put("triggerAtTime", triggerAtTime)
        .put("noticeID", noticeID).put("title", data?.title).put("msg", data?.msg).put("after", data?.after)

    companion object {
        fun fromJSON(json: JSONObject) = PushResource(
            json.getString("packageName"), json.getLong("elapsedRealtime"),
            json.getLong("currentTimeMillis"), json.getLong("triggerAtTime")
        ).apply {
            data = Push.LocalPush(json.getInt("noticeID"), json.optString("title").takeIf { json.has("title") },
                json.optString("msg").takeIf { json.has("msg") }, json.optLong("after"))
        }
    }
}
