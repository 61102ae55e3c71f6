/*
 * Tests LocalMessaging's register and unregister calls by reading the alarms held by Robolectric's
 * AlarmManager shadow and the notifications shown through the NotificationManager shadow. Each
 * alarm's PendingIntent carries the push's noticeID, which armed() reads back, and
 * PushResourceHandler.map holds the stored pushes. The calls take effect later, so settle() passes
 * a marker push through after them and waits for it to be armed and then gone before anything is
 * asserted. The tests cover cancelling, firing, bulk and unknown removals, and re-arming after a
 * boot broadcast.
 */
package com.galvivo.push

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import com.galvivo.Push
import com.galvivo.SdkRun
import com.galvivo.push.local.LocalMessaging
import com.galvivo.push.local.PushResourceHandler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

/** The game's local push calls through LocalMessaging, seen through the alarms and notifications. */
@RunWith(RobolectricTestRunner::class)
class LocalMessagingTest : SdkRun() {
    private val alarmManager get() = app.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    /**
     * A getter, so each read gives the alarms scheduled at that moment rather than a snapshot.
     */
    private val alarms get() = shadowOf(alarmManager).scheduledAlarms
    private val notifications get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    @Before
    fun start() {
        // The registered pushes live on in the process: start each test with none.
        PushResourceHandler.map.clear()
    }

    /** The noticeIDs whose alarms are set. */
    private fun armed() = alarms.map { shadowOf(it.operation).savedIntent.getIntExtra("noticeID", -1) }.toSet()

    /** Waits for the queued local push jobs: [marker] is registered after them and seen armed. */
    private fun settle(marker: Int = 999) {
        // An hour's delay keeps the marker from firing while the test runs.
        LocalMessaging.registerLocalpush(Push.LocalPush(marker, "t", "m", 3600))
        idleUntil { marker in armed() }
        LocalMessaging.unRegisterLocalpush(marker)
        // Waiting for the marker to be removed again leaves the alarms and the map as the test's
        // own calls left them.
        idleUntil { marker !in armed() }
    }

    @Test
    fun twoRegisteredOneCancelledTheOtherFiresANotification() {
        LocalMessaging.registerLocalpush(Push.LocalPush(1, "Energy", "Your energy is full", 60))
        LocalMessaging.registerLocalpush(Push.LocalPush(2, "Quest", "A new quest awaits", 120))
        // Push 1 is cancelled before it fires, leaving only push 2 armed and stored.
        LocalMessaging.unRegisterLocalpush(1)
        settle()
        assertEquals(setOf(2), armed())
        assertEquals(setOf(2), PushResourceHandler.map.keys)
        val alarm = alarms.single()
        // The alarm runs on the elapsed-time clock and wakes the device.
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type)
        // Push 2 asked for 120 s; with the time since registering, between 119 000 and 120 000 ms
        // should remain.
        assertTrue(alarm.triggerAtTime - SystemClock.elapsedRealtime() in 119_000..120_000)

        // Firing delivers the alarm's PendingIntent, and the notification uses the noticeID, 2, as
        // its id.
        shadowOf(alarmManager).fireAlarm(alarm)
        idleUntil { notifications.getNotification(2) != null }
        val shown = notifications.getNotification(2)
        assertEquals("Quest", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("A new quest awaits", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // A push that fired is not armed again after a restart.
        assertTrue(PushResourceHandler.map.isEmpty())
    }

    @Test
    fun unregisterSomeUnknownAndAll() {
        (1..4).forEach { LocalMessaging.registerLocalpush(Push.LocalPush(it, "t$it", "m$it", 60L * it)) }
        // Removes 1 and 2 together; the null list and the unknown id 99 change nothing.
        LocalMessaging.unregisterLocalPushes(arrayListOf(1, 2))
        LocalMessaging.unregisterLocalPushes(null)
        LocalMessaging.unRegisterLocalpush(99)
        settle()
        assertEquals(setOf(3, 4), armed())
        assertEquals(setOf(3, 4), PushResourceHandler.map.keys)

        // Clears every alarm and the stored map in one call.
        LocalMessaging.unRegisterAllLocalPush()
        settle()
        assertTrue(alarms.isEmpty())
        assertTrue(PushResourceHandler.map.isEmpty())
    }

    @Test
    fun storedPushesAreArmedAgainAfterTheDeviceRestarts() {
        LocalMessaging.registerLocalpush(Push.LocalPush(5, "Gift", "Your gift is ready", 300))
        settle()
        // A restart: the alarms are gone and the device's elapsed clock no longer counts from
        // the registration's.
        alarmManager.cancelAll()
        ShadowSystemClock.advanceBy(Duration.ofHours(1))
        // The boot broadcast, sent to the app's own package, makes the SDK arm push 5 again.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
        idleUntil { 5 in armed() }
        val left = alarms.single().triggerAtTime - SystemClock.elapsedRealtime()
        // Push 5 asked for 300 s and the clock moved an hour, yet 290 000 to 300 000 ms remain, so
        // the delay counts from the re-arming.
        assertTrue("fires in $left ms", left in 290_000..300_000)
    }
}
