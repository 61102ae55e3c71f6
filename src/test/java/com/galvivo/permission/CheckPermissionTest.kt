/*
 * Walks CheckPermission.launchFlow from a plain game activity. The flow shows a notice activity
 * listing the permissions still needed, then a HiveUiActivity that asks the system, then calls the
 * listener, which is counted in answered. start parses the XML configuration, sets the game's
 * requested permissions on the shadow package info, turns on the SDK's storage request and clears
 * the saved notice flag, so each test begins as a first launch. The flow moves forward by starting
 * activities, so each test checks nextStartedActivity after launchFlow.
 */
package com.galvivo.permission

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Looper
import android.widget.Button
import android.widget.TextView
import com.galvivo.R
import com.galvivo.SdkRun
import com.galvivo.auth.AuthKeys
import com.galvivo.auth.UserAgreeDialog
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.ui.HiveUiActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A game's permission flow through CheckPermission.launchFlow. */
@RunWith(RobolectricTestRunner::class)
class CheckPermissionTest : SdkRun() {
    /**
     * Counts listener calls, so a flow that answered twice would show 2 where the tests expect 1.
     */
    private var answered = 0

    @Before
    fun start() {
        ConfigurationImpl.parseXmlConfigurationFile() // as AuthV4 setup does
        // The game's manifest asks for the camera and storage; the SDK asks for storage itself.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).requestedPermissions =
            arrayOf(Manifest.permission.INTERNET, Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE)
        CheckPermission.setEnableRequestStoragePermission()
        // Clearing IS_CHECKED_PERMISSION makes the notice due again; the denied-for-good test sets
        // it to "true" instead.
        Property.INSTANCE.setValue(AuthKeys.IS_CHECKED_PERMISSION, null)
        game = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    private fun launchFlow() {
        CheckPermission.launchFlow(game, object : CheckPermission.OnAuthCheckPermissionListener {
            override fun onAuthCheckPermissionListener() {
                answered++
            }
        })
        // Runs queued main-thread work so the activities the flow started, and any immediate
        // answer, are recorded before the test looks.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun noticeThenSystemRequestThenListener() {
        launchFlow()
        val notice = Robolectric.buildActivity(UserAgreeDialog::class.java, shadowOf(app).nextStartedActivity).setup().get()
        assertEquals(CheckPermission.CHECK_PERMISSION_ACTION, notice.intent.action)
        // INTERNET is not listed, and the names appear without the android.permission prefix, one
        // per line.
        assertEquals("CAMERA\nREAD_EXTERNAL_STORAGE", notice.requireViewById<TextView>(R.id.hive_permission_list).text.toString())
        notice.requireViewById<Button>(R.id.hive_permission_ok).performClick()
        assertTrue(notice.isFinishing)
        assertEquals("true", Property.INSTANCE.getValue(AuthKeys.IS_CHECKED_PERMISSION))

        // The system is asked, from the SDK's activity, for the SDK's own storage permission.
        val request = Robolectric.buildActivity(HiveUiActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        val asked = shadowOf(request).lastRequestedPermission
        // Only storage is requested here, not the camera that the notice also listed.
        assertEquals(listOf(Manifest.permission.READ_EXTERNAL_STORAGE), asked.requestedPermissions.toList())
        assertEquals(0, answered)
        request.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertTrue(request.isFinishing)
        assertEquals(1, answered)
    }

    @Test
    fun allGrantedAnswersAtOnce() {
        // With both permissions granted, launchFlow starts no activity and the listener runs
        // during the call.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE)
        launchFlow()
        assertEquals(1, answered)
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun deniedForGoodAsksNothingAgain() {
        // The notice was seen and the system shows no rationale any more: the camera was denied
        // for good; storage was granted.
        Property.INSTANCE.setValue(AuthKeys.IS_CHECKED_PERMISSION, "true")
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        launchFlow()
        assertEquals(1, answered)
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
