/*
 * Adds identifying headers to every outgoing OkHttp request before passing it on down the chain.
 * The host app's build type, package name, version code and version name come first, then the
 * SDK's product name, version, build timestamp and build type.
 */
package io.galmefen.vpnclient.sdk

import android.content.pm.ApplicationInfo
import androidx.core.content.pm.PackageInfoCompat
import io.galmefen.vpnclient.extensions.requireAppContext
import io.galmefen.vpnclient.extensions.getPackageInfo
import okhttp3.Interceptor
import okhttp3.Response

internal class HeaderInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val original = chain.request()
        val requestBuilder = original.newBuilder()

        // Any failure here, such as a null versionName hitting !!, stops the app headers at that
        // point. Headers added before the failure stay, and the SDK headers below are still added.
        try {
            val info = requireAppContext().getPackageInfo(0)!!

            requestBuilder.addHeader(
                "x-sdk-packageBuildType",
                if (info.applicationInfo!!.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0) "debug" else "release"
            )
            requestBuilder.addHeader("x-sdk-packageName", info.packageName)
            requestBuilder.addHeader("x-sdk-packageVersion", PackageInfoCompat.getLongVersionCode(info).toString())
            requestBuilder.addHeader("x-sdk-packageVersionName", info.versionName!!.sanitizeHeader())
        } catch (e: Throwable) {
            // no-op
        }

        requestBuilder.addHeader("x-sdk-product", "vpn-client-sdk")
        requestBuilder.addHeader("x-sdk-version", BuildInfo.VERSION_NAME)
        requestBuilder.addHeader("x-sdk-version-date", BuildInfo.TIMESTAMP.toString())
        requestBuilder.addHeader("x-sdk-versionBuildType", BuildInfo.BUILD_TYPE)

        return chain.proceed(requestBuilder.build())
    }

    /**
     * Strips U+007F and every character above it, so a version name like "2.0-β" becomes "2.0-".
     */
    private fun String.sanitizeHeader() =
        replace("[\\u007f-\\uffff]".toRegex(), "")
}
