/*
 * Exercises the Promotion API end to end under Robolectric: banner, news and custom screens, view
 * and badge info, click and open logging, image pre-caching, install reports and the share popup.
 * Each test adds pages to PromotionRoutes, which serves them on SdkRun's server using its auth.
 * The test then calls Promotion or the HivePromotion module and follows what the SDK does: the
 * HiveUiActivity it asks Android to start, the dialog shown in it, and the requests
 * PromotionRoutes records as opened, clicked or reported. PromotionImpl's flags and Property's
 * stored values are held outside any one test, so start() clears them before setup() and every
 * test begins like a fresh launch.
 */
package com.galvivo.promotion

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.galvivo.Promotion
import com.galvivo.ResultAPI
import com.galvivo.SdkRun
import com.galvivo.authv4.AuthV4Impl
import com.galvivo.base.Property
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.interfaces.HivePromotion
import com.galvivo.promotion.ui.PromotionView
import com.galvivo.promotion.ui.PromotionViewImageBanner
import com.galvivo.stub.PromotionRoutes
import com.galvivo.stub.StandInServer
import com.galvivo.ui.HiveUiActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The game's promotion calls, after setup and a guest sign-in, against the stand-in promotion server. */
@RunWith(RobolectricTestRunner::class)
class PromotionTest : SdkRun(activity = true) {
    private lateinit var promotion: PromotionRoutes

    @Before
    fun start() {
        promotion = PromotionRoutes(server, auth)
        // If another test left this flag set, showPromotion would refuse with
        // PromotionAlreadyShowing, as aSecondShowPromotionWhileOneShowsIsRefused shows.
        PromotionImpl.mShowingPromotion.set(false)
        PromotionImpl.progressedCpi = false
        // The report tests expect setup to send a download report and then skip it once these
        // values record it as sent, so they are cleared for every test.
        Property.INSTANCE.removeValue("promotion.download_info_version")
        Property.INSTANCE.removeValue("promotion.sent_cpi_player_id_list")
        // setup() runs last so that it sees the cleared state; it sends the first download report,
        // which the report tests wait for.
        setup()
    }

    private fun nextStarted(): Intent {
        val started = shadowOf(app)
        // Peeking leaves the intent queued until it appears; nextStartedActivity then removes it,
        // so each call returns the next start in order.
        idleUntil { started.peekNextStartedActivity() != null }
        return started.nextStartedActivity
    }

    /** Starts the SDK screen the game's activity asked for, as Android would. */
    private fun startedScreen(): HiveUiActivity {
        val intent = nextStarted()
        // Confirms the start is the SDK's own screen before building it as an activity.
        assertEquals(HiveUiActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(HiveUiActivity::class.java, intent).setup().get()
    }

    /**
     * Depth-first search: each child is listed if it is of [type], followed by its own matches, so
     * results follow the order of the view hierarchy.
     */
    private fun <T : View> ViewGroup.find(type: Class<T>): List<T> = (0 until childCount).map { getChildAt(it) }.flatMap {
        (if (type.isInstance(it)) listOf(type.cast(it)!!) else emptyList()) + ((it as? ViewGroup)?.find(type) ?: emptyList())
    }

    /**
     * The promotion content is shown in a dialog rather than in the activity's own views, so
     * searches start at the latest dialog's decor view.
     */
    private fun dialogViews() = ShadowDialog.getLatestDialog().window!!.decorView as ViewGroup

    /**
     * Links open through an ACTION_VIEW intent whose data string is the full link, including any
     * query the SDK adds.
     */
    private fun openedLink(): String {
        val intent = nextStarted()
        assertEquals(Intent.ACTION_VIEW, intent.action)
        return intent.dataString!!
    }

    @Test
    fun showPromotionShowsItsBannersThenCloses() {
        signIn()
        promotion.addPage(PromotionRoutes.Page("p1", "banner", "k1"))
        // p2 has no image, so it is expected to show as a web PromotionView rather than an image
        // banner.
        promotion.addPage(PromotionRoutes.Page("p2", "banner", "k2", hasImage = false))
        val answers = ArrayList<Pair<ResultAPI, Promotion.PromotionViewResultType>>()
        Promotion.showPromotion(Promotion.PromotionWebviewType.BANNER, false) { result, type -> answers.add(result to type) }
        val screen = startedScreen()
        // The flag stays set while the screen is up and is cleared after the last page closes, as
        // the end of this test checks.
        assertTrue(PromotionImpl.mShowingPromotion.get())
        // The banner page shows its image, whose showing is logged; the next page is a web page.
        assertEquals("p1", dialogViews().find(PromotionViewImageBanner::class.java).single().webViewInfo.pid)
        // The open of p1 reaches the server asynchronously, so the test polls for it.
        idleUntil { promotion.opened.contains("p1") }
        // Closing the first page moves on to the next page rather than ending the screen.
        dialogViews().find(Button::class.java).first { it.text == "Close" }.performClick()
        assertEquals("p2", dialogViews().find(PromotionView::class.java).single().webViewInfo.pid)
        // PromotionDialog counts opens per pid, and p2 has been shown once.
        assertEquals("1", PromotionDialog.getPidOpenCountString("p2"))
        dialogViews().find(Button::class.java).first { it.text == "Close" }.performClick()
        // The listener is answered once, after the last page closes, with a success and the CLOSED
        // type.
        idleUntil { answers.isNotEmpty() }
        assertTrue(answers.single().first.isSuccess)
        assertEquals(Promotion.PromotionViewResultType.CLOSED, answers.single().second)
        assertTrue(screen.isFinishing)
        assertFalse(PromotionImpl.mShowingPromotion.get())
    }

    @Test
    fun theNewsShowsItsBannersOnceTheirImagesAreLoaded() {
        promotion.addPage(PromotionRoutes.Page("n1", "news", "k1"))
        promotion.addPage(PromotionRoutes.Page("n2", "news", "k2"))
        Promotion.showPromotion(Promotion.PromotionWebviewType.NEWS, false, null)
        startedScreen()
        // The news dialog appears only after the banner images are downloaded, so the test waits
        // on the dialog's type.
        idleUntil { ShadowDialog.getLatestDialog() is PromotionDialog }
        // NewsV2Activity keeps the downloaded banners keyed by pid, and both pages must be there.
        assertTrue(com.galvivo.promotion.ui.news.NewsV2Activity.downloadBannerList.keys.containsAll(listOf("n1", "n2")))
        assertEquals("n1", dialogViews().find(PromotionViewImageBanner::class.java).single().webViewInfo.pid)
    }

    @Test
    fun aSecondShowPromotionWhileOneShowsIsRefused() {
        promotion.addPage(PromotionRoutes.Page("p1", "banner", "k1"))
        Promotion.showPromotion(Promotion.PromotionWebviewType.BANNER, false, null)
        startedScreen()
        // answer waits for the callback; the second call is answered with the already-showing code
        // and the CLOSED type while the first screen is still up.
        val (result, type) = answer<Pair<ResultAPI, Promotion.PromotionViewResultType>> { done ->
            Promotion.showPromotion(Promotion.PromotionWebviewType.BANNER, false) { r, t -> done(r to t) }
        }
        assertEquals(ResultAPI.Code.PromotionAlreadyShowing, result.code)
        assertEquals(Promotion.PromotionViewResultType.CLOSED, type)
    }

    @Test
    fun anEmptyPageListClosesAtOnce() {
        // Only a news page exists, so the BANNER request finds no page: the call succeeds, starts
        // no screen and leaves the showing flag clear.
        promotion.addPage(PromotionRoutes.Page("n1", "news", "k1"))
        val result = answer<ResultAPI> { done -> Promotion.showPromotion(Promotion.PromotionWebviewType.BANNER, false) { r, _ -> done(r) } }
        assertTrue(result.isSuccess)
        assertNull(shadowOf(app).nextStartedActivity)
        assertFalse(PromotionImpl.mShowingPromotion.get())
    }

    @Test
    fun getViewInfoGivesEachPageWithItsPostBody() {
        signIn()
        promotion.addPage(PromotionRoutes.Page("n1", "notice", "k1"))
        val (result, infos) = answer<Pair<ResultAPI, ArrayList<Promotion.PromotionViewInfo>?>> { done ->
            Promotion.getViewInfo(Promotion.PromotionWebviewType.NOTICE) { r, list -> done(r to list) }
        }
        assertTrue(result.isSuccess)
        val info = infos!!.single()
        // The URL is keyed by pid on the promotion server; the assertion's message prints the URL
        // when it fails.
        assertTrue(info.url, info.url.endsWith("/promotion/page?pid=n1"))
        // postData is a JSON body that holds the page's promotion entry and the player's id, which
        // is why this test signs in first.
        val post = JSONObject(info.postData)
        assertEquals("n1", post.getJSONObject("promotion").getString("pid"))
        assertEquals("notice", post.getJSONObject("promotion").getString("type_webview"))
        assertTrue(post.getString("player_id").isNotBlank())
    }

    @Test
    fun getBadgeInfoListsTheUnopenedContents() {
        promotion.addPage(PromotionRoutes.Page("n1", "news", "news-1"))
        promotion.addPage(PromotionRoutes.Page("v1", "view", "view-1"))
        promotion.addPage(PromotionRoutes.Page("b1", "banner", "banner-1"))
        // Marking v1 as opened removes it from the badges; b1 is not listed either, so only the
        // news page remains.
        promotion.opened.add("v1")
        val (result, badges) = answer<Pair<ResultAPI, ArrayList<Promotion.PromotionBadge>?>> { done ->
            Promotion.getBadgeInfo { r, list -> done(r to list) }
        }
        assertTrue(result.isSuccess)
        assertEquals(listOf("NEWS news-1 new"), badges!!.map { "${it.target} ${it.contentsKey} ${it.badgeType}" })
    }

    @Test
    fun aServerErrorReachesTheBadgeListener() {
        // The badge route answers a JSON result with code -1, which the SDK reports as
        // PromotionServerResponseError with a null list.
        server.route("POST", "/promotion/v2/badge") { StandInServer.json(-1) }
        val (result, badges) = answer<Pair<ResultAPI, ArrayList<Promotion.PromotionBadge>?>> { done ->
            Promotion.getBadgeInfo { r, list -> done(r to list) }
        }
        assertEquals(ResultAPI.Code.PromotionServerResponseError, result.code)
        assertNull(badges)
    }

    @Test
    fun showCustomContentsLogsTheSpotBannerTouchAndOpensItsLink() {
        promotion.addPage(PromotionRoutes.Page("s1", "spot", "ad", bannerLink = "https://game.test/event"))
        val answers = ArrayList<ResultAPI>()
        Promotion.showCustomContents(Promotion.PromotionCustomType.SPOT, "ad") { result, _ -> answers.add(result) }
        val screen = startedScreen()
        // Touching the banner both logs a click for s1 and opens its banner link.
        dialogViews().find(PromotionViewImageBanner::class.java).single().performClick()
        idleUntil { promotion.clicked.contains("s1") }
        // The link gets cid and tid appended, and tid starts with the pid followed by a dash.
        assertTrue(openedLink().startsWith("https://game.test/event?cid=1&tid=s1-"))
        dialogViews().find(Button::class.java).first { it.text == "Close" }.performClick()
        idleUntil { answers.isNotEmpty() }
        assertTrue(answers.single().isSuccess)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun theNewsClickLinkGetsItsClickIdAfterItsQuery() {
        promotion.addPage(PromotionRoutes.Page("n1", "news", "k1"))
        // Calls newsLogClick directly with a WebViewInfo built from JSON, as the news screen would
        // pass it; each call opens a link.
        fun click(link: String?): String {
            PromotionImpl.newsLogClick(PromotionView.WebViewInfo(JSONObject().put("pid", "n1").put("content_key", "k1")
                .put("banner_detail", JSONObject().putOpt("banner_link", link))))
            return openedLink()
        }
        // tid ends with the device id stored under hlc.did.
        val did = Property.INSTANCE.getValue("hlc.did")
        // cid counts up per click: 1, then 2, then 3. A link that already has a query gets cid and
        // tid after its own parameters, and a missing link leaves only the query string.
        assertEquals("https://game.test/news?cid=1&tid=n1-$did", click("https://game.test/news"))
        assertEquals("https://game.test/news?a=1&cid=2&tid=n1-$did", click("https://game.test/news?a=1"))
        assertEquals("?cid=3&tid=n1-$did", click(null))
    }

    @Test
    fun signInPreCachesTheBannerImages() {
        promotion.addPage(PromotionRoutes.Page("p1", "banner", "k1"))
        promotion.addPage(PromotionRoutes.Page("p2", "banner", "k2"))
        signIn()
        // Sign-in fetches the two banner images from /promotion/image, one request per page.
        idleUntil { server.received.count { it.path!!.startsWith("/promotion/image") } == 2 }
        // The open info is stored as a JSON array with one entry per pid, in page order.
        idleUntil { Property.INSTANCE.getValue("promotion.pid_open_info") != null }
        val info = org.json.JSONArray(Property.INSTANCE.getValue("promotion.pid_open_info"))
        assertEquals(listOf("p1", "p2"), (0 until info.length()).map { info.getJSONObject(it).getString("pid") })
    }

    @Test
    fun setupReportsTheDownloadOnceForThisVersion() {
        // The setup() call in start() sends this report before any sign-in, so it has no player id
        // and the v4 auth type.
        idleUntil { promotion.reports.isNotEmpty() }
        val report = promotion.reports.single()
        assertNull(report.playerId)
        assertEquals("v4", report.authType)
        assertEquals(PromotionImpl.downloadInfoVersion, report.version)
        // isUpdatedDownloadInfo turns false once the report for this version is recorded as sent.
        idleUntil { !PromotionImpl.isUpdatedDownloadInfo() }
        // The next launch's setup finds the report sent.
        AuthV4Impl.isSetup = false
        setup()
        // A request that never comes cannot be waited for, so the test sleeps a fixed 300 ms
        // before counting.
        Thread.sleep(300)
        assertEquals(1, promotion.reports.size)
    }

    @Test
    fun aPlayersDownloadIsReportedOncePerPlayer() {
        idleUntil { promotion.reports.size == 1 }
        signIn()
        val module = HiveModuleManager.getHiveModule(HivePromotion::class.java.name) as HivePromotion
        // After sign-in, a requested report carries the player's vid, and the account id is then
        // recorded as sent.
        module.requestDownloadInfo("v4", true)
        idleUntil { promotion.reports.size == 2 }
        assertEquals(com.galvivo.standalone.HiveLifecycle.account.vid, promotion.reports.last().playerId)
        idleUntil { PromotionImpl.isSentCpiPlayerId(com.galvivo.standalone.HiveLifecycle.account.accountId) }
        // The same player's second request sends nothing, so the count stays at 2.
        module.requestDownloadInfo("v4", true)
        Thread.sleep(300)
        assertEquals(2, promotion.reports.size)
    }

    @Test
    fun showUAShareOpensThePopupWithItsButtons() {
        val module = HiveModuleManager.getHiveModule(HivePromotion::class.java.name) as HivePromotion
        val answers = ArrayList<ResultAPI>()
        module.showUAShare("Join me", "https://game.test/invite?from=7", true) { answers.add(it) }
        idleUntil { ShadowDialog.getLatestDialog() is PromotionUAShareDialog }
        val buttons = dialogViews().find(PromotionUAShareButton::class.java)
        // Two share buttons appear, SMS and URL; they are sorted before comparing because their
        // order is not checked.
        assertEquals(listOf("SMS", "URL"), buttons.map { it.text.toString() }.sorted())
        buttons.first { it.buttonSNSType == PromotionUAShareDialog.SnsType.URL }.performClick()
        val clip = (game.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text
        // The URL button copies the message and the link, joined by a newline, with st=14 appended
        // to the link's query.
        assertEquals("Join me\nhttps://game.test/invite?from=7&st=14", clip)
        // The popup's single HiveAnimationButton closes it, and the listener then answers with
        // success.
        dialogViews().find(com.galvivo.ui.view.HiveAnimationButton::class.java).single().performClick()
        idleUntil { answers.isNotEmpty() }
        assertTrue(answers.single().isSuccess)
    }
}
