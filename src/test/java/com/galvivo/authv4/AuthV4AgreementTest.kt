/*
 * Tests the terms page and notice dialogs that AuthV4 setup shows, and the notice that
 * checkMaintenance shows, through a ScreenHarness that opens the screen setup launches and lets
 * the test answer it. Each helper resets AuthV4Impl.isSetup so setup runs again, and registers a
 * callback that collects answers. The helper then answers the dialog or page, finishes the screen
 * and idles until the answer arrives. PostingShadowWebView is installed as a Robolectric shadow
 * for the terms page. stop closes the harness and clears the age-gate flag that accepting the
 * terms can set.
 */
package com.galvivo.authv4

import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.base.Android
import com.galvivo.configuration.ConfigurationImpl
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import java.time.Duration

/** Setup's terms step and the maintenance notices of setup and checkMaintenance. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PostingShadowWebView::class])
class AuthV4AgreementTest {
    /**
     * Recreated before each test and closed in stop.
     */
    private lateinit var h: ScreenHarness

    @Before
    fun start() {
        h = ScreenHarness()
    }

    @After
    fun stop() {
        h.close()
        // Accepting the terms can set this flag (see acceptingTheTermsLetsSignInGoOn), so it is
        // cleared after every test.
        ConfigurationImpl.ageGateU13 = false
    }

    /** Runs setup, presses [button] on the dialog its screen shows and returns setup's answer. */
    private fun setupPressing(button: Int, dialogText: String): ResultAPI {
        // Cleared so that one test can run setup several times, as the maintenance test does.
        AuthV4Impl.isSetup = false
        val answers = ArrayList<ResultAPI>()
        AuthV4Impl.setup { result, _, _, _ -> answers.add(result) }
        val screen = h.openScreen()
        // The message text is checked before pressing, so a wrong dialog fails here rather than at
        // the answer.
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(shadowOf(dialog).message.toString().contains(dialogText))
        // A button of 0 means closing the dialog with no button, through dismiss.
        if (button == 0) dialog.dismiss() else dialog.getButton(button).performClick()
        // The screen is finished before idling for setup's answer.
        h.finish(screen)
        h.idleUntil { answers.isNotEmpty() }
        return answers.single()
    }

    /** Runs setup, answers its terms page through the page's bridge as the page would, and returns setup's answer. */
    private fun setupAnsweringTerms(call: String, vararg message: String): ResultAPI {
        AuthV4Impl.isSetup = false
        val answers = ArrayList<ResultAPI>()
        AuthV4Impl.setup { result, _, _, _ -> answers.add(result) }
        val screen = h.openScreen()
        val (url, html) = h.page(screen)
        // The page must load from the server's terms path, and its HTML must call the bridge
        // method under test.
        assertTrue(url, url.startsWith("${h.server.url}/web/terms?type=terms"))
        assertTrue(html, html.contains("privacy") && html.contains("hiveAgreement.$call("))
        val bridge = shadowOf(h.webView(screen)).getJavascriptInterface("hiveAgreement")
        // Finds the bridge method by name and calls it with message spread as its arguments, as
        // the page's script would; "agree" gets one JSON string and "decline" gets none.
        bridge.javaClass.methods.single { it.name == call }.invoke(bridge, *message)
        h.finish(screen)
        h.idleUntil { answers.isNotEmpty() }
        return answers.single()
    }

    @Test
    fun acceptingTheTermsLetsSignInGoOn() {
        // age_gate_u13 of 1 sets the age-gate flag, and advertisingId true ends up in
        // Android.hwIds.
        assertTrue(setupAnsweringTerms("agree", """{"age_gate_u13":1,"advertisingId":true}""").isSuccess)
        assertTrue(AuthV4Impl.isSetup())
        assertTrue(ConfigurationImpl.ageGateU13)
        assertEquals(true, Android.hwIds["advertisingId"])
        assertTrue(h.signIn(AuthV4.ProviderType.GUEST).first.isSuccess)
    }

    @Test
    fun decliningTheTermsAnswersTheGame() {
        // Declining answers AuthV4Cancel and leaves setup unfinished.
        val result = setupAnsweringTerms("decline")
        assertEquals(ResultAPI.Code.AuthV4Cancel, result.code)
        assertEquals(false, AuthV4Impl.isSetup())
    }

    @Test
    fun maintenanceNoticeOfSetupAnswersItsButtonsAction() {
        // With no terms, setup goes straight to the maintenance notice.
        h.web.terms = emptyList()
        h.auth.maintenance.add(JSONObject().put("title", "Maintenance").put("message", "Back at noon").put("button", "Exit").put("action", "EXIT")
            .put("ex_buttons", JSONArray()
                .put(JSONObject().put("button", "News").put("action", "OPEN_URL").put("url", "https://news.test/"))
                .put(JSONObject().put("button", "Done").put("action", "DONE"))))

        // The positive button carries the notice's own action, ex_buttons[0] the negative button
        // and ex_buttons[1] the neutral one: EXIT gives ActionExit_DoExit, OPEN_URL gives
        // OpenURL_DoExit plus a VIEW intent for its url, and DONE gives ActionDone.
        assertEquals(ResultAPI.Code.AuthV4MaintenanceActionExit_DoExit, setupPressing(AlertDialog.BUTTON_POSITIVE, "Back at noon").code)
        assertEquals(ResultAPI.Code.AuthV4MaintenanceActionOpenURL_DoExit, setupPressing(AlertDialog.BUTTON_NEGATIVE, "Back at noon").code)
        val browser = shadowOf(h.lastScreen).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals("https://news.test/", browser.dataString)
        assertEquals(ResultAPI.Code.AuthV4MaintenanceActionDone, setupPressing(AlertDialog.BUTTON_NEUTRAL, "Back at noon").code)
        // Changing the stored notice's action changes what the positive button answers: TIMEOVER
        // and an unknown action each give their own exit code.
        for ((action, code) in listOf("TIMEOVER" to ResultAPI.Code.AuthV4MaintenanceTimeover_DoExit, "UNDEFINED" to ResultAPI.Code.AuthV4MaintenanceActionDefault_DoExit)) {
            h.auth.maintenance[0].put("action", action)
            assertEquals(code, setupPressing(AlertDialog.BUTTON_POSITIVE, "Back at noon").code)
        }
        // Closing the notice without a button lets setup go on.
        assertTrue(setupPressing(0, "Back at noon").isSuccess)
    }

    @Test
    fun maintenanceNoticeCountsDownToTimeoverAndItsCustomerButtonOpensItsLink() {
        h.web.terms = emptyList()
        h.auth.maintenance.add(JSONObject().put("title", "Maintenance").put("message", "Back soon").put("button", "OK").put("action", "DONE")
            .put("remaining_time", 5).put("customer_button", "Help").put("customer_link", "https://help.test/"))
        val answers = ArrayList<ResultAPI>()
        AuthV4Impl.setup { result, _, _, _ -> answers.add(result) }
        val screen = h.openScreen()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // A remaining_time of 5 is shown after the message as 00:05.
        assertTrue(shadowOf(dialog).message.toString().endsWith("Back soon\n\n00:05"))
        // The customer button opens its link without closing the dialog.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        assertEquals("https://help.test/", shadowOf(h.lastScreen).nextStartedActivity.dataString)
        assertTrue(dialog.isShowing)
        // After 3 seconds the countdown reads 00:02; 3 more seconds take it past zero, and the
        // notice answers Timeover.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertTrue(shadowOf(dialog).message.toString().endsWith("00:02"))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        h.finish(screen)
        h.idleUntil { answers.isNotEmpty() }
        assertEquals(ResultAPI.Code.AuthV4MaintenanceTimeover_DoExit, answers.single().code)
    }

    @Test
    fun blockedCountryNoticeEndsSetupWithItsAction() {
        h.web.terms = emptyList()
        // The web server's blocked-country notice uses the same dialog and actions as maintenance,
        // and it also leaves setup unfinished.
        h.web.blockedCountryNotices.put(JSONObject().put("title", "Not here").put("message", "Not served in your country").put("button", "Exit").put("action", "EXIT"))
        assertEquals(ResultAPI.Code.AuthV4MaintenanceActionExit_DoExit, setupPressing(AlertDialog.BUTTON_POSITIVE, "Not served").code)
        assertEquals(false, AuthV4Impl.isSetup())
    }

    @Test
    fun checkMaintenanceShowsThePopupThenAnswers() {
        h.web.terms = emptyList()
        // Setup runs first and the notice is added afterwards, so setup itself shows none and only
        // checkMaintenance meets it.
        h.setup()
        h.auth.maintenance.add(JSONObject().put("title", "Maintenance").put("message", "Until 5").put("button", "OK").put("action", "DONE"))
        val answers = ArrayList<Pair<ResultAPI, ArrayList<AuthV4.AuthV4MaintenanceInfo>?>>()
        // true asks for the popup; the answer comes after the button is pressed and carries the
        // notices that were shown.
        AuthV4Impl.checkMaintenance(true) { result, notices -> answers.add(result to notices) }
        val screen = h.openScreen()
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        h.finish(screen)
        h.idleUntil { answers.isNotEmpty() }
        assertTrue(answers.single().first.isSuccess)
        assertEquals("Until 5", answers.single().second!!.single().message)
    }
}
