/*
 * Decides, as one shared object, which dangerous permissions the app still lacks and how to ask
 * for them. The rationale list is intersected with the permissions the manifest requests.
 * launchFlow calls back at once when all of these are granted; otherwise it either shows
 * UserAgreeDialog or goes straight to the system request through PlatformHelperImpl. A persisted
 * IS_CHECKED_PERMISSION flag, written by checked(), changes the rationale check from "anything
 * denied" to the activity's shouldShowRequestPermissionRationale. Every query rebuilds the working
 * lists, which are shared mutable state.
 */
package com.galvivo.permission

import android.Manifest
import android.annotation.TargetApi
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.text.TextUtils
import com.galvivo.Configuration
import com.galvivo.HiveActivity
import com.galvivo.auth.AuthKeys
import com.galvivo.auth.UserAgreeDialog
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.core.startActivityCatching
import com.galvivo.logger.LoggerImpl
import com.galvivo.platformhelper.PlatformHelperImpl

/**
 * 권한 로직을 담고 있는 핵심 클래스
 */

@Deprecated(message = "4.16.2, GCPSDK4-906")
@TargetApi(Build.VERSION_CODES.M)
object CheckPermission {
    const val TAG = "CheckPermission"

    /**
     * Callback run when the system request returns or when launchFlow finds everything granted;
     * launchFlow and setListener overwrite it, so only the latest one is notified.
     */
    internal var listener: OnAuthCheckPermissionListener? = null

    /**
     * Intent action that requestPermission puts on the UserAgreeDialog intent.
     */
    const val CHECK_PERMISSION_ACTION = "com.galvivo.auth.CHECK_PERMISSION"
    const val CHECK_PERMISSION_REQUEST_CODE = 29512

    const val SETTING_ACTION_REQUEST_CODE = 31112

    /**
     * Guards setEnableRequestStoragePermission so a storage permission is appended to
     * HIVE_PERMISSIONS at most once.
     */
    private var isEnableRequestStoragePermission = false

    /**
     * Permissions requested directly from the system; empty until
     * setEnableRequestStoragePermission adds one storage permission, so
     * getShouldRequestPermissions returns nothing before that call.
     */
    private val HIVE_PERMISSIONS = arrayListOf<String>()
    /**
     * Candidate permissions that may need a rationale; only those the manifest also requests are
     * used, through getPermissionsThatNeedCheck.
     */
    private val HIVE_RATIONALE_PERMISSIONS = arrayListOf(
        Manifest.permission.WRITE_CONTACTS,
        Manifest.permission.READ_CONTACTS,
        Manifest.permission.GET_ACCOUNTS,
        Manifest.permission.READ_PHONE_STATE,
        Manifest.permission.CALL_PHONE,
        Manifest.permission.ACCEPT_HANDOVER,
        Manifest.permission.USE_SIP,
        "android.permission.ACCESS_UCE_OPTIONS_SERVICE",
        Manifest.permission.ANSWER_PHONE_CALLS,
        Manifest.permission.READ_PHONE_NUMBERS,
        "android.permission.ACCESS_UCE_PRESENCE_SERVICE",
        Manifest.permission.READ_CALENDAR,
        Manifest.permission.WRITE_CALENDAR,
        Manifest.permission.CAMERA,
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.RECORD_AUDIO,
        Manifest.permission.READ_SMS,
        Manifest.permission.RECEIVE_WAP_PUSH,
        Manifest.permission.RECEIVE_MMS,
        Manifest.permission.RECEIVE_SMS,
        Manifest.permission.SEND_SMS,
        "android.permission.READ_CELL_BROADCASTS",
        Manifest.permission.BODY_SENSORS,
        Manifest.permission.USE_FINGERPRINT,
        Manifest.permission.USE_BIOMETRIC
    )
    /**
     * Reused buffer that each getPermissionsThatNeedCheck call clears and refills; callers
     * receive this same list.
     */
    private val PERMISSIONS_THAT_NEED_CHECK = arrayListOf<String>()

    /**
     * Result buffers returned by the public getters; each call clears and refills them, so a list
     * kept from an earlier call changes later.
     */
    private val shouldShowRationalePermissions = arrayListOf<String>()
    private val shouldRequestPermissions = arrayListOf<String>()

    init {
        LoggerImpl.d(TAG, "[CheckPermission] create")
    }

    /**
     * Keeps, in input order, the entries the context reports as denied; an empty input returns an
     * empty array at once. Example: [CAMERA, RECORD_AUDIO] with only CAMERA granted gives
     * [RECORD_AUDIO].
     */
    private fun getDeniedPermissions(permissionList: ArrayList<String>): Array<String> {
        LoggerImpl.d(TAG, "[CheckPermission] getDeniedPermissions")

        val context = Configuration.getContext()
        val deniedList = arrayListOf<String>()
        if (permissionList.isEmpty()) {
            LoggerImpl.d(TAG, "[CheckPermission] getDeniedPermissions() parameter is empty")
            return emptyArray()
        }
        for (permission in permissionList) {
            if (context.checkSelfPermission(permission) == PackageManager.PERMISSION_DENIED)
                deniedList.add(permission)
        }

        return deniedList.toTypedArray()
    }

    /**
     * Intersects the manifest's requested permissions with HIVE_RATIONALE_PERMISSIONS, in manifest
     * order; a manifest requesting CAMERA and INTERNET yields [CAMERA].
     */
    private fun getPermissionsThatNeedCheck(): ArrayList<String> {
        PERMISSIONS_THAT_NEED_CHECK.clear()

        val context = Configuration.getContext()
        val requestedPermissions: Array<String> =
            context.applicationContext.packageManager.getPackageInfo(
                context.packageName,
                PackageManager.GET_PERMISSIONS
            ).requestedPermissions!!

        for (permission in requestedPermissions) {
            if (HIVE_RATIONALE_PERMISSIONS.contains(permission)) {
                PERMISSIONS_THAT_NEED_CHECK.add(permission)
            }
        }

        return PERMISSIONS_THAT_NEED_CHECK
    }

    /**
     * True when every manifest-requested rationale permission is granted, including when none
     * apply; returns false at the first denied one.
     */
    private fun isPermissionAlreadyGranted(): Boolean {
        val context = Configuration.getContext()
        for (permission in getPermissionsThatNeedCheck()) {
            if (context.checkSelfPermission(permission) == PackageManager.PERMISSION_DENIED) {
                return false
            }
        }
        return true
    }

    /**
     * Asks the system directly for the denied entries of HIVE_PERMISSIONS, without the explanation
     * dialog; the grant results are ignored.
     */
    private fun requestPermissionWithoutPermissionDescription(context: Context) {
        LoggerImpl.d(TAG, "[CheckPermission] requestPermissionWithoutPermissionDescription.")
        PlatformHelperImpl.requestUserPermissions(
            getShouldRequestPermissions().toList()
        ) { _, _, _ ->
            // Report back to the caller once the system permission request completes
            listener?.onAuthCheckPermissionListener()
        }
    }

    /**
     * Stores IS_CHECKED_PERMISSION as "true" and writes the properties, so later rationale checks
     * use shouldShowRequestPermissionRationale.
     */
    fun checked() {
        LoggerImpl.d(TAG, "[CheckPermission] checked")
        Property.INSTANCE.setValue(AuthKeys.IS_CHECKED_PERMISSION, "true")
        Property.INSTANCE.writeProperties()
    }


    fun getListener(): OnAuthCheckPermissionListener? {
        return listener
    }

    /**
     * Recomputes the denied entries of HIVE_PERMISSIONS into the shared buffer; before any storage
     * permission is enabled this is empty.
     */
    fun getShouldRequestPermissions(): ArrayList<String> {
        shouldRequestPermissions.clear()
        shouldRequestPermissions.addAll(getDeniedPermissions(HIVE_PERMISSIONS))

        return shouldRequestPermissions
    }

    /**
     * Before checked() stores the flag, every denied manifest rationale permission is listed.
     * After that, a permission is listed only when the most recent activity says a rationale
     * should be shown, and one whose query throws is skipped. Example: a denied CAMERA is listed
     * on the first run, but once the flag is set it is listed only while the system still reports
     * a rationale.
     */
    fun getShouldShowRationalePermissions(): ArrayList<String> {
        shouldShowRationalePermissions.clear()
        if (TextUtils.equals("true", Property.INSTANCE.getValue(AuthKeys.IS_CHECKED_PERMISSION))) {
            for (permission in getPermissionsThatNeedCheck()) {
                try {
                    val isShow = HiveActivity.getRecentActivity()!!
                        .shouldShowRequestPermissionRationale(permission)
                    LoggerImpl.d(
                        TAG,
                        "[CheckPermission] isChecked: Show a rationale? $isShow ($permission)"
                    )
                    if (isShow) {
                        shouldShowRationalePermissions.add(permission)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        } else {
            shouldShowRationalePermissions
                .addAll(getDeniedPermissions(getPermissionsThatNeedCheck()))
        }
        return shouldShowRationalePermissions
    }


    /**
     * True when no permission currently needs a rationale, by the same flag-dependent rule.
     */
    fun isChecked(): Boolean = getShouldShowRationalePermissions().isEmpty()

    /**
     * Stores the listener, then picks a path. If everything is granted, it calls back at once. If
     * some permission needs a rationale, it shows the Hive dialog, unless a custom rationale was
     * already requested or the Hive permission view is off. In those cases, and when no rationale
     * is needed, it asks the system directly.
     */
    fun launchFlow(context: Context, listener: OnAuthCheckPermissionListener) {
        this.listener = listener

        if (isPermissionAlreadyGranted()) {
            LoggerImpl.d(TAG, "[CheckPermission] launchFlow() isPermissionAlreadyGranted")
            listener.onAuthCheckPermissionListener()
        } else {
            if (getShouldShowRationalePermissions().isNotEmpty()) {
                val didCustomRationale = PermissionImpl.hasCalledRequestPermissionViewData()
                        || ConfigurationImpl.getHivePermissionViewOn().not()
                LoggerImpl.d(
                    TAG,
                    "[CheckPermission] launchFlow() shouldShowRationalePermissions.isNotEmpty() didCustomRationale: $didCustomRationale"
                )
                if (didCustomRationale) {
                    requestPermissionWithoutPermissionDescription(context)
                } else {
                    requestPermission(context)
                }
            } else if (getShouldShowRationalePermissions().isEmpty()) {
                LoggerImpl.d(TAG, "[CheckPermission] launchFlow() shouldShowRationalePermissions.isEmpty()")
                requestPermissionWithoutPermissionDescription(context)
            }
        }
    }

    /**
     * Posts to the context's main looper so UserAgreeDialog is started on the main thread,
     * whichever thread calls this.
     */
    fun requestPermission(context: Context) {
        LoggerImpl.d(TAG, "[CheckPermission] requestPermission.")

        Handler(context.mainLooper).post {
            Intent(context, UserAgreeDialog::class.java).run {
                action = CHECK_PERMISSION_ACTION
                context.startActivityCatching(this)
            }
        }
    }

    /**
     * Adds READ_EXTERNAL_STORAGE on Android Q and later and WRITE_EXTERNAL_STORAGE below it; once
     * the flag is set, repeated calls add nothing.
     */
    fun setEnableRequestStoragePermission() {
        LoggerImpl.d(TAG, "[CheckPermission] setEnableRequestStoragePermission")
        if (!isEnableRequestStoragePermission) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                HIVE_PERMISSIONS.add(Manifest.permission.READ_EXTERNAL_STORAGE)
            } else {
                HIVE_PERMISSIONS.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            }
            LoggerImpl.d(TAG,"[CheckPermission] storage and Permission List : $HIVE_PERMISSIONS")
        }
        isEnableRequestStoragePermission = true
    }

    /**
     * Replaces the stored listener without starting any request.
     */
    fun setListener(listener: OnAuthCheckPermissionListener) {
        LoggerImpl.d(TAG, "[CheckPermission] setParam")
        this.listener = listener
    }

    /**
     * The single callback has no arguments, so receivers learn only that the flow finished, not
     * which permissions were granted.
     */
    interface OnAuthCheckPermissionListener {
        fun onAuthCheckPermissionListener()
    }
}
