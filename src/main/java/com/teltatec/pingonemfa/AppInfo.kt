/*
 * Reads the host app's package name, display label and version name from the Context once, at
 * construction, and exposes them as read-only properties. Parentheses in the label and the version
 * are replaced by spaces.
 */
package com.teltatec.pingonemfa

import android.content.Context
import android.content.pm.PackageManager

class AppInfo(context: Context) {
    val bundleId = getAppBundleId(context)
    val name = getApplicationName(context)
    val version = getAppVersion(context)

    private fun getAppBundleId(context: Context): String {
        return context.applicationInfo.packageName
    }

    private fun getAppVersion(context: Context): String {
        val appPackageName = context.packageName
        return try {
            // If the package is not found, the version falls back to "NA". Otherwise parentheses
            // become spaces, so "1.2(3)" yields "1.2 3 ".
            context.packageManager.getPackageInfo(appPackageName, 0).versionName.replace("(", " ").replace(")", " ")
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            "NA"
        }
    }

    private fun getApplicationName(context: Context): String {
        val applicationInfo = context.applicationInfo
        val stringId = applicationInfo.labelRes
        return (if (stringId == 0) applicationInfo.nonLocalizedLabel.toString() else context.getString(stringId)).replace("(", " ")
            .replace(")", " ")
    }
}
