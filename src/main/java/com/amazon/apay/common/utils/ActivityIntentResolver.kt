/*
 * Lists the apps whose activities answer an intent, as package name, label and version name, using
 * only the caller's package manager.
 */
package com.amazon.apay.common.utils

import android.app.Activity
import android.content.Intent
import com.amazon.android.apay.common.model.AppDetails

object ActivityIntentResolver {

    /**
     * The apps whose activities answer the intent, one entry per app.
     */
    fun resolveActivities(activity: Activity, intent: Intent): List<AppDetails> {
        val packageManager = activity.packageManager
        // An app with several matching activities is kept once, at its first place in the
        // resolver's order, and a missing version name becomes an empty string.
        return packageManager.queryIntentActivities(intent, 0)
            .map { it.activityInfo.applicationInfo }
            .distinctBy { it.packageName }
            .map {
                AppDetails(
                    it.packageName,
                    it.loadLabel(packageManager).toString(),
                    packageManager.getPackageInfo(it.packageName, 0).versionName.orEmpty()
                )
            }
    }
}
