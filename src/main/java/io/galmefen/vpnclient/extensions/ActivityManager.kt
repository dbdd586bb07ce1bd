/*
 * Treats a process as the app's main one when its name is missing or equals the package name.
 */
package io.galmefen.vpnclient.extensions

import android.app.ActivityManager
import android.content.Context
import androidx.annotation.Keep

@Keep
fun ActivityManager.RunningAppProcessInfo.isMain(context: Context): Boolean {
    val noExtraProcess = processName.isNullOrEmpty()

    return noExtraProcess || processName == context.packageName
}
