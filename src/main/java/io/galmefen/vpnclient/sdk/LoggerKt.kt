/*
 * Each level maps to its Log method and passes the throwable on, so a null throwable logs the
 * message alone; each method returns Log's result.
 */
package io.galmefen.vpnclient.sdk

import android.util.Log

private const val TAG = "VpnClientSdk"

/**
 * The SDK's logger: writes to android.util.Log under one tag.
 */
val logger: Logger = object : Logger {
    override fun debug(log: String, t: Throwable?) = Log.d(TAG, log, t)

    override fun info(log: String, t: Throwable?) = Log.i(TAG, log, t)

    override fun verbose(log: String, t: Throwable?) = Log.v(TAG, log, t)

    override fun warn(log: String, t: Throwable?) = Log.w(TAG, log, t)

    override fun error(log: String, t: Throwable?) = Log.e(TAG, log, t)
}
