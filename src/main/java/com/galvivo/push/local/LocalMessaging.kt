/*
 * Schedules local push notifications with AlarmManager and keeps them stored through
 * PushResourceHandler so they can be scheduled again. Register and unregister requests are queued
 * and run one at a time on a single background thread, and their errors are swallowed. Each alarm
 * targets LocalPushReceiver with a PendingIntent whose request code is the noticeID, so a later
 * call with the same ID replaces or cancels that alarm. The first access to the object runs
 * loadConfig, which re-arms every stored resource.
 */
package com.galvivo.push.local

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.SystemClock
import com.galvivo.Configuration
import com.galvivo.Push
import com.galvivo.logger.LoggerImpl
import com.galvivo.push.PushConfig
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch

object LocalMessaging {

    /**
     * 로컬푸시 관련 작업 요청큐
     */
    internal val registerQueue: ConcurrentLinkedQueue<Runnable> = ConcurrentLinkedQueue()
    /**
     * A single-thread executor runs the queued jobs in the order they were offered.
     */
    private val scope = CoroutineScope(Executors.newSingleThreadExecutor().asCoroutineDispatcher())

    /**
     * Registered localpush 들을 알람 매니저에 재등록한다.
     */
    init { loadConfig() }

    /**
     * Each offer is paired with one launch that polls the queue head, so every queued runnable
     * runs once, in FIFO order.
     */
    private fun addRegisterQueue(runnable: Runnable) {
        runCatching { registerQueue.offer(runnable) }
        scope.launch {
            runCatching { registerQueue.poll()?.run() }
        }
    }

    internal fun loadConfig() {
        LoggerImpl.d(PushConfig.TAG, "loadConfig")

        val context = Configuration.context

        // The remaining delay is the stored currentTimeMillis plus triggerAtTime minus the current
        // time. For example, a 60,000 ms trigger stored at 1,000,000 and reloaded at 1,030,000
        // gives 30,000 ms from the current elapsedRealtime. A negative value puts the alarm in the
        // past.
        val alarmManager = context.applicationContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        PushResourceHandler.map.values.forEach { resource ->
            val intent = Intent(context.applicationContext, LocalPushReceiver::class.java)
            PushResourceHandler.putIntentExtra(intent, resource).let {
                PendingIntent.getBroadcast(context.applicationContext, resource.noticeID, it,
                    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.S) PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                    else PendingIntent.FLAG_UPDATE_CURRENT).let { pending ->
                    alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + (resource.currentTimeMillis + resource.triggerAtTime - System.currentTimeMillis()), pending)
                }
            }
        }
    }

    fun registerLocalpush(localPush: Push.LocalPush) {
        addRegisterQueue {
            LoggerImpl.d(Push.TAG, "registerLocalPush start : ${localPush.noticeID}")

            val context = Configuration.context
            val alarmManager = context.applicationContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager

            val registerElapsedMilliSecond = SystemClock.elapsedRealtime()
            val registerCurrentMilliSecond = System.currentTimeMillis()
            // The after value is in seconds. Multiplying by a Long avoids Int overflow, so 90
            // becomes 90,000 ms.
            val triggerMilliSecond = localPush.after * 1000L

            val resource = PushResource(context.packageName, registerElapsedMilliSecond, registerCurrentMilliSecond, triggerMilliSecond)
            resource.data = localPush

            // The resource is stored before the alarm is set, so loadConfig can restore it later.
            PushResourceHandler.add(context.applicationContext, resource.noticeID, resource)

            val intent = Intent(context.applicationContext, LocalPushReceiver::class.java)
            PushResourceHandler.putIntentExtra(intent, resource).let {
                PendingIntent.getBroadcast(context.applicationContext, resource.noticeID, it,
                    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.S) PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                    else PendingIntent.FLAG_UPDATE_CURRENT).let { pending ->
                    alarmManager.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, (registerElapsedMilliSecond + triggerMilliSecond), pending)
                }
            }
        }
    }

    /**
     * localpush 전체를 해제할때 호출.
     */
    fun unRegisterAllLocalPush() {
        LoggerImpl.i(Push.TAG, "unRegisterAllLocalPush start")

        // Each call only queues a removal, so the map is not changed during this iteration.
        PushResourceHandler.map.values.forEach { resource ->
            unRegisterLocalpush(resource.noticeID)
        }
    }

    /**
     * noticeID 에 해당하는 localpush 를 해제할때 호출
     */
    fun unRegisterLocalpush(noticeID:Int) {
        addRegisterQueue {
            LoggerImpl.d(Push.TAG, "unRegisterLocalPush start : $noticeID")

            val context = Configuration.context
            val intent = Intent(context.applicationContext, LocalPushReceiver::class.java)
            // PendingIntent matching ignores extras, so this plain intent with the same request
            // code finds the scheduled alarm.
            val pendingIntent = PendingIntent.getBroadcast(context.applicationContext, noticeID, intent,
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.S) PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                else PendingIntent.FLAG_UPDATE_CURRENT)
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            PushResourceHandler.remove(context, noticeID)
            alarmManager.cancel(pendingIntent)
        }
    }

    /**
     * 전달 받은 noticeID ArrayList 의 모든 localpush 을 해제할때 호출
     */
    fun unregisterLocalPushes(noticeIDs: ArrayList<Int>?) {
        // A null list does nothing.
        noticeIDs?.forEach {
            unRegisterLocalpush(it)
        }
    }

}
