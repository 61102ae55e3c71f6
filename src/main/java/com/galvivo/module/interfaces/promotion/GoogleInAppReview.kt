/*
 * Declares the in-app review module, whose one call takes an activity and is annotated as callable
 * from any thread.
 */
package com.galvivo.module.interfaces.promotion

import android.app.Activity
import androidx.annotation.AnyThread
import com.galvivo.module.HiveModule
import com.galvivo.module.HiveModuleName

interface GoogleInAppReview : HiveModule {
    override fun getHiveModuleName(): String = HiveModuleName.promotion_Google_InAppReview

    @AnyThread
    fun launchReviewFlow(activity: Activity)
}
