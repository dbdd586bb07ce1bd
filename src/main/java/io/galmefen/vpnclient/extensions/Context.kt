/*
 * Context helpers for the SDK: the required app context, package info lookup, default preferences,
 * system service casts, toasts and main-process detection.
 */
package io.galmefen.vpnclient.extensions

import android.app.ActivityManager
import android.app.NotificationManager
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageInfo
import android.os.Process
import android.widget.Toast
import androidx.annotation.Keep
import androidx.annotation.StringRes
import androidx.preference.PreferenceManager
import io.galmefen.vpnclient.VpnClientSdk

fun requireAppContext(): Context {
    // Throws IllegalArgumentException with this message while VpnClientSdk.appContext is still
    // null.
    return requireNotNull(VpnClientSdk.appContext) { "You must call VpnClientSdk.initialize() before using the SDK" }
}

@Keep
fun Context.getPackageInfo(flags: Int): PackageInfo? {
    // Any failure, such as a missing package, yields null instead of an exception.
    return try {
        packageManager.getPackageInfo(packageName, flags)
    } catch (t: Throwable) {
        null
    }
}

@get:Keep val Context.packageInfo get() = getPackageInfo(0)

fun Context.preferences(): SharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)

/**
 * T is reified, so the cast is checked and a wrong type throws ClassCastException here.
 */
inline fun <reified T> Context.systemService(name: String) = getSystemService(name) as T

fun Context.activityManager() = getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager

fun Context.toast(message: CharSequence, length: Int = Toast.LENGTH_LONG): Toast =
    Toast.makeText(this, message, length).apply { show() }

fun Context.toast(@StringRes resId: Int, length: Int = Toast.LENGTH_LONG): Toast =
    Toast.makeText(this, resId, length).apply { show() }

fun Context.currentProcessInfo(): ActivityManager.RunningAppProcessInfo? {
    val activityManager = getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
    // Null when the manager or process list is unavailable or no entry has this process's pid.
    return activityManager?.runningAppProcesses?.find { it.pid == Process.myPid() }
}

/**
 * Also true when the process info can't be found, since only an explicit false from isMain counts.
 */
fun Context.isMainProcess() = currentProcessInfo()?.isMain(this) != false

fun Context.notificationManager() =
        getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
