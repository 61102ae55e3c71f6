/*
 * Tests remote push under Robolectric: AuthV4 setup and guest sign-in register the FCM token with
 * the push server, and messages delivered to MessagingService become notifications and broadcasts.
 * PushRoutes, rebuilt on SdkRun's server before each test, records token registrations and the FCM
 * projects it serves. deliver() builds the MESSAGING_EVENT intent and runs the service's create
 * and startCommand on it, as a delivery would. The tests then poll the shadowed
 * NotificationManager and the app's broadcast intents.
 */
package com.galvivo.push

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import com.galvivo.AuthV4
import com.galvivo.SdkRun
import com.galvivo.authv4.AuthV4Impl
import com.galvivo.base.Property
import com.galvivo.push.google.fcm.MessagingService
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.stub.PushRoutes
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** FCM start-up and remote messages, as the host starts the SDK and FCM delivers to its service. */
@RunWith(RobolectricTestRunner::class)
class RemotePushTest : SdkRun() {
    private lateinit var push: PushRoutes
    private val notifications get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    @Before
    fun start() {
        push = PushRoutes(server)
    }

    /** FCM delivers [data] (and a notification part) to the app's messaging service. */
    private fun deliver(vararg data: Pair<String, String>) {
        // The gcm.notification.body extra gives the message a notification part; each data pair
        // becomes a plain extra.
        val intent = Intent("com.google.firebase.MESSAGING_EVENT").putExtra("from", "sender")
            .putExtra("gcm.notification.body", "shown by FCM")
        data.forEach { (key, value) -> intent.putExtra(key, value) }
        Robolectric.buildService(MessagingService::class.java, intent).create().startCommand(0, 1)
    }

    @Test
    fun setupFetchesTheTokenAndRegistersItThenAgainForThePlayer() {
        var setupDone = false
        AuthV4Impl.setup { _, _, _, _ -> setupDone = true }
        // Setup and the token registration finish asynchronously, so both are polled for.
        idleUntil { setupDone && push.registrations.isNotEmpty() }
        val registration = push.registrations.values.single()
        // The registered token is the one stored under REGID_FCM, and the stored sender id is the
        // single project's.
        assertEquals(Property.INSTANCE.getValue(PushKeys.REGID_FCM), registration.token)
        assertEquals(push.projects.values.single().senderId, Property.INSTANCE.getValue(PushKeys.FCM_SENDER_ID))
        assertEquals(HiveLifecycle.did, registration.did)
        // Before any sign-in, the device registers with its did and the FCM push type.
        assertEquals("FCM", registration.pushType)

        var player: AuthV4.PlayerInfo? = null
        AuthV4Impl.signIn(AuthV4.ProviderType.GUEST) { _, info -> player = info }
        // Sign-in updates the same single registration with the player's id as vid, and the token
        // stays the same.
        idleUntil { player != null && push.registrations.values.single().vid == player!!.playerId.toString() }
        assertEquals(registration.token, push.registrations.values.single().token)
    }

    @Test
    fun aRemoteMessageIsShownAndHandedOnToTheGame() {
        // noticeID 7 becomes the notification id, title and msg become its title and text, and
        // broadcastAction names the broadcast sent to the game.
        deliver("noticeID" to "7", "title" to "Event", "msg" to "Double drops today", "broadcastAction" to "com.galvivo.example.PUSH")
        idleUntil { notifications.getNotification(7) != null && shadowOf(app).broadcastIntents.any { it.action == "com.galvivo.example.PUSH" } }
        val shown = notifications.getNotification(7)
        assertEquals("Event", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("Double drops today", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        val handedOn = shadowOf(app).broadcastIntents.single { it.action == "com.galvivo.example.PUSH" }
        // The broadcast is limited to the app's own package and carries the noticeID and
        // isRemotePush set to true.
        assertEquals(app.packageName, handedOn.`package`)
        assertEquals(7, handedOn.getIntExtra("noticeID", 0))
        assertEquals(true, handedOn.getBooleanExtra("isRemotePush", false))
    }

    @Test
    fun aMessageWithNoBodyOrFromUninstallTrackingShowsNothing() {
        // This message has no msg, so nothing is shown for 8.
        deliver("noticeID" to "8", "title" to "Empty", "broadcastAction" to "com.galvivo.example.PUSH")
        // The uninstall-tracking key drops message 9 even though it has a msg.
        deliver("airbridge-uninstall-tracking" to "1", "noticeID" to "9", "msg" to "tracking")
        // Message 10 has a msg but no title; it is shown, and the not-null check below shows a
        // title is filled in.
        deliver("noticeID" to "10", "msg" to "last")
        // Messages are handled in turn: once the last is shown, the ones before were dropped.
        idleUntil { notifications.getNotification(10) != null }
        // Only message 10 was shown, and none of the messages produced the game's broadcast.
        assertEquals(1, notifications.allNotifications.size)
        assertNotNull(notifications.getNotification(10).extras.getCharSequence(Notification.EXTRA_TITLE))
        assertTrue(shadowOf(app).broadcastIntents.none { it.action == "com.galvivo.example.PUSH" })
    }
}
