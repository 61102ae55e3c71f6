package com.galvivo.base

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle

/**
 * Lets the player pick a picture with the system's chooser, from the SDK's activity over the
 * game's current one.
 */
object HivePicture {
    private const val REQUEST_PICTURE = 29514

    fun interface ChooserResultListener {
        /** The picked picture's address; null when the player picked none. */
        fun onChooserResult(result: ResultAPI, cropUri: Uri?)
    }

    fun getPictureFromChooser(listener: ChooserResultListener) {
        HiveUiActivity.launch(HiveActivity.recentActivity, object : OnActivityLifecycle() {
            override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
                val pick = Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE)
                @Suppress("DEPRECATION")
                activity.startActivityForResult(Intent.createChooser(pick, null), REQUEST_PICTURE)
            }

            override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
                if (requestCode != REQUEST_PICTURE) return
                isCalledFinish = true
                activity.finish()
                listener.onChooserResult(ResultAPI(), if (resultCode == Activity.RESULT_OK) data?.data else null)
            }
        })
    }
}
