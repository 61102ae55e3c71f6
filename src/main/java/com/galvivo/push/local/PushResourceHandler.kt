package com.galvivo.push.local

import android.content.Context
import android.content.Intent
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap

/**
 * The registered local pushes by noticeID, kept in the app's preferences so that they can be
 * armed again after a restart.
 */
object PushResourceHandler {
    private const val PREFERENCES = "hive_local_push"

    val map: ConcurrentHashMap<Int, PushResource> by lazy(PushResourceMapInitializer)

    fun load(context: Context): ConcurrentHashMap<Int, PushResource> = ConcurrentHashMap<Int, PushResource>().apply {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).all.values.forEach { stored ->
            runCatching { PushResource.fromJSON(JSONObject(stored as String)) }.getOrNull()?.let { put(it.noticeID, it) }
        }
    }

    fun add(context: Context, noticeID: Int, resource: PushResource) {
        map[noticeID] = resource
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString(noticeID.toString(), resource.toJSON().toString()).apply()
    }

    fun remove(context: Context, noticeID: Int) {
        map.remove(noticeID)
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().remove(noticeID.toString()).apply()
    }

    /** The extras the notification is built from when the alarm fires. */
    fun putIntentExtra(intent: Intent, resource: PushResource): Intent = intent.apply {
        putExtra("noticeID", resource.noticeID)
        putExtra("title", resource.data?.title)
        putExtra("msg", resource.data?.msg)
        putExtra("isRemotePush", false)
    }
}
