/*
 * Shows a full-screen, dimmed share dialog with one button for each share target. The targets are
 * the SnsType apps that have a launch intent on the device, plus URL copy and SMS, which are
 * always offered. When the dialog is created, onCreate runs init, which takes the targets in enum
 * order from a lazily built queue, inflates a button for each and spreads the buttons over up to
 * three rows according to tablet and orientation flags. A tap goes through onClick to an
 * app-specific send intent, the Facebook provider module, the clipboard or the SMS composer, each
 * carrying the invite message and link, and then reports a SHARE analytics event. When
 * isIdentifier is true, each link gains an "st" query parameter holding the chosen type's
 * identifier.
 */
package com.galvivo.promotion

import android.app.Activity
import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import com.galvivo.HiveActivity
import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.analytics.provider.AnalyticsProviderAdapter
import com.galvivo.core.startActivityForResultCatching
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.interfaces.authv4.provider.ProviderFacebook
import com.galvivo.ui.Resource
import com.galvivo.ui.effect.setTouchEffect
import com.galvivo.ui.view.HiveAnimationButton
import java.util.LinkedList
import java.util.PriorityQueue
import java.util.Queue

class PromotionUAShareDialog : Dialog, View.OnClickListener {
    /**
     * Each entry pairs a package name (a plain label for DEFAULT, SMS and URL) with the numeric
     * identifier used for the link's "st" parameter and the analytics sns_type. Declaration order
     * matters: enums compare by ordinal, so the priority queue and the sort below order targets as
     * they are declared here.
     */
    enum class SnsType(val value: Pair<String, Int>) {
        DEFAULT(Pair("DEFAULT", 10)),
        SMS(Pair("SMS", 13)),
        URL(Pair("URL", 14)),
        KAKAO(Pair("com.kakao.talk", 20)),
        LINE(Pair("jp.naver.line.android",21)),
        WHATSAPP(Pair("com.whatsapp",22)),
        FACEBOOK(Pair("com.facebook.katana",23)),
        MESSENGER(Pair("com.facebook.orca",24)),
        WECHAT(Pair("com.tencent.mm",25)),
        X(Pair("com.twitter.android",26)),
        TELEGRAM(Pair("org.telegram.messenger",27));

        val `package`: String
            get() = value.first
        val identifier: Int
            get() = value.second

        companion object {
            /**
             * Compares the argument with each entry's package string in declaration order; a
             * string with no match yields URL rather than null.
             */
            fun getEnum(value: String): SnsType {
                values().forEach {
                    if (value == it.`package`) {
                        return it
                    }
                }

                return URL
            }
        }
    }

    companion object {
        private const val REQUEST_CODE_SEND_TEXT = 1626
        private const val REQUEST_CODE_SEND_SMS = 1627
    }

    private val activity: Activity
    private val inviteMessage: String
    private val inviteLink: String
    private val isIdentifier: Boolean

    /**
     * isIdentifier defaults to true, so links get the "st" parameter unless a caller passes false.
     */
    constructor(activity: Activity, inviteMessage: String, inviteLink: String, isIdentifier: Boolean = true) :
            super(
                activity,
                android.R.style.Theme_Translucent_NoTitleBar_Fullscreen
            ) {
        this.activity = activity
        this.inviteMessage = inviteMessage
        this.inviteLink = inviteLink
        this.isIdentifier = isIdentifier

        // Window features must be requested before any content is set, so this runs here, while
        // setContentView waits for onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        // Taps outside the popup do not dismiss it; the close button calls dismiss.
        setCanceledOnTouchOutside(false)

        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window?.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        // The attributes are reassigned after dimAmount is changed so that the 0.8 dim behind the
        // transparent window takes effect.
        val lpWindow = window?.attributes
        lpWindow?.dimAmount = 0.8f
        window?.attributes = lpWindow
    }

    /**
     * init sets this to the filtered list itself, so its remove() calls drain that same cached
     * list.
     */
    private var snsTypeQueue : Queue<SnsType>? = null

    /**
     * Built on first read by probing each SnsType for a launch intent, and a lookup that throws is
     * skipped. URL and SMS are then added unconditionally. Example: with only KAKAO and LINE
     * installed, the queue holds SMS, URL, KAKAO and LINE, ordered by ordinal.
     */
    private val installSnsTypeList : Queue<SnsType> by lazy {
        val queue = PriorityQueue<SnsType>()
        val packageManager = activity.packageManager
        for (snsType in SnsType.values()) {
            try {
                val packageName = snsType.`package`
                if (packageManager.getLaunchIntentForPackage(packageName) != null) {
                    queue.add(snsType)
                }
            } catch (ignore: Exception) {
            }
        }
        queue.add(SnsType.URL)
        queue.add(SnsType.SMS)

        queue
    }

    /**
     * Starts empty. A type added here before filteredInstallSnsTypeList is first read is left off
     * the dialog; later additions change nothing because that list is cached.
     */
    private val unsupportedUAShareTypeList : ArrayList<SnsType> by lazy {
        ArrayList<SnsType>()
    }

    /**
     * Keeps the install list minus any type in unsupportedUAShareTypeList, in the install queue's
     * priority order.
     */
    private val filteredInstallSnsTypeList : Queue<SnsType> by lazy {
        val filteredQueue = LinkedList<SnsType>()
        // sorted() copies the queue into a list in ordinal order, since iterating a PriorityQueue
        // directly does not follow priority order.
        for (snsType in installSnsTypeList.sorted()) {
            if (!unsupportedUAShareTypeList.contains(snsType)) {
                filteredQueue.offer(snsType)
            }
        }
        filteredQueue
    }

    /**
     * Builds the whole view from the target queue. Its button loop empties the shared filtered
     * list, so a second call would find no targets.
     */
    private fun init() {
        snsTypeQueue = filteredInstallSnsTypeList

        // dimension resource ids used for the button and popup layout
        val btnAreaLeftMargin = R.dimen.com_galvivo_sdk_ua_share_3btn_area_left_margin
        val btnAreaTopMarginRes = R.dimen.com_galvivo_sdk_ua_share_btn_area_top_margin
        var btnAreaTopMargin = 0
        val btn3LeftMargin = R.dimen.com_galvivo_sdk_ua_share_3btn_left_margin
        val popup4BtnWidth = R.dimen.com_galvivo_sdk_ua_share_popup_4btn_width
        val popup5BtnWidth = R.dimen.com_galvivo_sdk_ua_share_popup_5btn_width
        val btn2LeftMargin = R.dimen.com_galvivo_sdk_ua_share_2btn_left_margin

        // Read before the loop removes items, so this stays the total button count used for row
        // splits, margins and popup width.
        val btnCount = snsTypeQueue?.size ?: 0
        // These flags choose the grid: 3 buttons per row on a phone in portrait, 5 on a phone in
        // landscape and 4 on a tablet.
        val isTablet = activity.resources.getBoolean(R.bool.com_galvivo_sdk_ui_is_tablet)
        val isPortrait = activity.resources.getBoolean(R.bool.com_galvivo_sdk_ui_is_portrait)

        setContentView(Resource.getLayoutId(activity, "promotion_ua_dialog"))

        val body = findViewById<ConstraintLayout>(Resource.getViewId(activity, "promotion_ua_root"))!!

        val title = findViewById<TextView>(Resource.getViewId(activity, "promotion_ua_share_textview_share"))!!
        title.text = Resource.getString("hive_promotion_share_title")

        val btnclose =
            findViewById<HiveAnimationButton>(Resource.getViewId(activity, "promotion_ua_share_btn_close_image"))!!
        btnclose.setOnClickedListener(object : HiveAnimationButton.OnClickedListener {
            override fun onClick() {
                this@PromotionUAShareDialog.dismiss()
            }

        })
        val llayoutRow1 = findViewById<LinearLayout>(Resource.getViewId(activity, "promotion_ua_share_bottom_body_row1"))!!
        // Each row is cleared so that it holds only the buttons created below.
        llayoutRow1.removeAllViews()

        val llayoutRow2 = findViewById<LinearLayout>(Resource.getViewId(activity, "promotion_ua_share_bottom_body_row2"))!!
        llayoutRow2.removeAllViews()

        val llayoutRow3 = findViewById<LinearLayout>(Resource.getViewId(activity, "promotion_ua_share_bottom_body_row3"))!!
        llayoutRow3.removeAllViews()

        for (btnIdx in 0 until btnCount) {
            val snsBtnLayout = View.inflate(
                activity,
                R.layout.promotion_ua_dialog_btn,
                null
            )

            val snsBtn =
                snsBtnLayout.findViewById<PromotionUAShareButton>(Resource.getViewId(activity, "promotion_ua_share_button"))!!

            // Pops the next target in ordinal order, so buttons appear in SnsType declaration
            // order.
            snsTypeQueue?.remove()?.let { snsBtn.buttonSNSType = it }

            // The touch effect routes to this dialog's onClick, which casts the view back to
            // PromotionUAShareButton.
            snsBtn.setTouchEffect { onClick(it) }

            // Places the button by its index and yields the per-row count. Example: a phone in
            // portrait with 7 buttons puts indices 0–2 in row 1, 3–5 in row 2 and 6 in row 3. Rows
            // 2 and 3 are made visible only once they receive a button.
            val divideCnt = if (!isTablet) {
                if (isPortrait) {
                    if (btnIdx >= 6) {
                        llayoutRow3.addView(snsBtnLayout)
                        llayoutRow3.visibility = View.VISIBLE
                    } else if (btnIdx >= 3) {
                        llayoutRow2.addView(snsBtnLayout)
                        llayoutRow2.visibility = View.VISIBLE
                    } else {
                        llayoutRow1.addView(snsBtnLayout)
                    }
                    3
                } else {
                    if (btnIdx >= 5) {
                        llayoutRow2.addView(snsBtnLayout)
                        llayoutRow2.visibility = View.VISIBLE
                    } else {
                        llayoutRow1.addView(snsBtnLayout)
                    }
                    5
                }
            } else {
                if (btnIdx >= 4) {
                    llayoutRow2.addView(snsBtnLayout)
                    llayoutRow2.visibility = View.VISIBLE
                } else {
                    llayoutRow1.addView(snsBtnLayout)
                }
                4
            }


            // The view was inflated with a null parent, so it has layout params only after addView
            // above has given it the LinearLayout's defaults.
            val layoutParam = snsBtnLayout.layoutParams as LinearLayout.LayoutParams
            // With three or more buttons, every button except the first of its row gets the left
            // gap: with divideCnt 3, indices 1, 2, 4 and 5 get it, and 0, 3 and 6 do not. With one
            // or two buttons, only index 1 gets the two-button gap. The > 0 tests check resource
            // ids, not pixel sizes.
            if (btnCount >= 3) {
                if (btnIdx % divideCnt != 0) {
                    if (btn3LeftMargin > 0) {
                        layoutParam.setMargins(
                            activity.resources.getDimensionPixelSize(btn3LeftMargin),
                            0,
                            0,
                            0
                        )
                    }
                }
            } else {
                if (btnIdx % 2 != 0) {
                    if (btn2LeftMargin > 0) {
                        layoutParam.setMargins(
                            activity.resources.getDimensionPixelSize(btn2LeftMargin),
                            0,
                            0,
                            0
                        )
                    }
                }
            }
        }

        val bodyLayoutParam = body.layoutParams as ConstraintLayout.LayoutParams

        // The top margin stays 0 when the resource id is zero; only setBottomBodyMargin uses it.
        if (btnAreaTopMarginRes > 0) {
            btnAreaTopMargin = activity.resources.getDimensionPixelSize(btnAreaTopMarginRes)
        }
        if (btnCount >= 3) {
            if (btnAreaLeftMargin > 0) {
                setBottomBodyMargin(btnAreaTopMargin, activity.resources.getDimensionPixelSize(btnAreaLeftMargin))
            }
        }

        // Widens the popup. Five or more buttons on a phone take the five-button width; otherwise
        // four or more take the four-button width. Example: a tablet with 6 buttons gets the
        // four-button width, and a phone with 3 keeps the layout's own width.
        if (btnCount >= 5 && !isTablet) {
            if (popup5BtnWidth > 0) {
                bodyLayoutParam.width =
                    activity.resources.getDimensionPixelSize(popup5BtnWidth)
            }
        } else if (btnCount >= 4) {
            if (popup4BtnWidth > 0) {
                bodyLayoutParam.width =
                    activity.resources.getDimensionPixelSize(popup4BtnWidth)
            }
        }
    }

    /**
     * Gives rows 1 to 3 the same left margin and gives only rows 2 and 3 the top margin, so row 1
     * sits flush with the area above it; right and bottom margins are set to 0.
     */
    private fun setBottomBodyMargin(targetTopMarginSize: Int, targetLeftMarginSize: Int) {
        for(i in 1 until 4) {
            val layoutRow =
                findViewById<LinearLayout>(Resource.getViewId(activity, "promotion_ua_share_bottom_body_row$i"))!!
            val rowParam = layoutRow.layoutParams as LinearLayout.LayoutParams
            rowParam.setMargins(
                targetLeftMarginSize,
                if (i == 1) 0 else targetTopMarginSize , 0, 0
            )
        }
    }

    /**
     * Opens an SMS composer with the message and the SMS-tagged link prefilled in the sms_body
     * extra. It launches from HiveActivity.recentActivity, not from the dialog's own activity.
     */
    private fun sendSms() {
        val intent = Intent(Intent.ACTION_SENDTO)
        intent.data = Uri.parse("sms:")
        intent.putExtra("sms_body", getInviteString(SnsType.SMS))
        startActivityForResultCatching(HiveActivity.recentActivity, intent, REQUEST_CODE_SEND_SMS)
    }

    /**
     * Shares plain text through a chooser. Setting the package limits the intent to the tapped
     * app, so the chooser offers only that app's matching targets.
     */
    private fun sendText(snsType: SnsType) {
        val intent = Intent()
        intent.action = Intent.ACTION_SEND
        intent.putExtra(Intent.EXTRA_TEXT, getInviteString(snsType))
        intent.type = "text/plain"

        val packageName = snsType.`package`
        if (packageName.isNotEmpty()) {
            intent.setPackage(packageName)
        }

        val title = Resource.getString("hive_promotion_share_selectapp")
        startActivityForResultCatching(HiveActivity.recentActivity, Intent.createChooser(intent, title), REQUEST_CODE_SEND_TEXT)
    }

    private fun shareFacebook() {
        // If the module lookup returns null, the safe call skips sharing and the tap only produces
        // the analytics event. The tagged link and the message go to the provider as separate
        // arguments.
        val facebook = HiveModuleManager.getHiveModule<ProviderFacebook>()
        facebook?.shareDialog(activity, Uri.parse(getInviteLink(SnsType.FACEBOOK)), inviteMessage)
    }

    /**
     * Copies the message and the URL-tagged link, then confirms with a short toast.
     */
    private fun copyClipBoard() {
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clipData = ClipData.newPlainText("label", getInviteString(SnsType.URL))
        clipboard.setPrimaryClip(clipData)

        val title = Resource.getString("hive_promotion_share_clipboard")
        Toast.makeText(activity, title, Toast.LENGTH_SHORT).show()
    }


    private fun getInviteLink(snsType: SnsType) : String {
        return if (isIdentifier) getInviteLinkAppendIdentifier(snsType) else inviteLink
    }

    /**
     * Uri.Builder appends the encoded parameter and keeps existing ones: for KAKAO, a link without
     * a query gains ?st=20, and one with a query gains &st=20.
     */
    private fun getInviteLinkAppendIdentifier(snsType: SnsType): String {
        val link = Uri.parse(inviteLink)
        val builder = link.buildUpon()
        builder.appendQueryParameter("st", snsType.identifier.toString())
        return builder.build().toString()
    }

    /**
     * Puts the message and the link on separate lines; when the message is empty, the result is
     * the link alone.
     */
    private fun getInviteString(snsType: SnsType): String {
        val builder = StringBuilder()

        if (inviteMessage.isEmpty()) {
            builder.append(getInviteLink(snsType))
        } else {
            builder.append(inviteMessage).append("\n").append(getInviteLink(snsType))
        }

        return builder.toString()
    }

    /**
     * Every app target except Facebook goes through sendText with its own type, so the shared link
     * carries that type's identifier.
     */
    override fun onClick(v: View) {
        val buttonSnsType = (v as PromotionUAShareButton).buttonSNSType

        when (buttonSnsType) {
            SnsType.KAKAO -> {
                sendText(SnsType.KAKAO)
            }
            SnsType.LINE -> {
                sendText(SnsType.LINE)
            }
            SnsType.WHATSAPP -> {
                sendText(SnsType.WHATSAPP)
            }
            SnsType.FACEBOOK -> {
                shareFacebook()
            }
            SnsType.MESSENGER -> {
                sendText(SnsType.MESSENGER)
            }
            SnsType.WECHAT -> {
                sendText(SnsType.WECHAT)
            }
            SnsType.X -> {
                sendText(SnsType.X)
            }
            SnsType.TELEGRAM -> {
                sendText(SnsType.TELEGRAM)
            }
            SnsType.URL -> {
                copyClipBoard()
            }
            SnsType.SMS -> {
               sendSms()
            }
            SnsType.DEFAULT -> {}
        }

        // DEFAULT performs no action and sends no event. Every other type logs SHARE with its
        // numeric identifier as sns_type, even when isIdentifier is false.
        if(buttonSnsType != SnsType.DEFAULT) {
            val paramMap = mapOf<String, Any>(
                "sns_type" to buttonSnsType.value.second
            )
            AnalyticsImpl.sendStandardEvent(AnalyticsProviderAdapter.StandardEventType.SHARE, paramMap)
        }
    }

    /**
     * Building the view here means init runs when the dialog is first created, after the
     * constructor has configured the window.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        init()
    }


}
