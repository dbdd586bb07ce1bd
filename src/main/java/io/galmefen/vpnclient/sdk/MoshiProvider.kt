/*
 * Holds one shared Moshi instance, built on first use.
 */
package io.galmefen.vpnclient.sdk

import com.squareup.moshi.Moshi

internal object MoshiProvider {
    val moshi by lazy { Moshi.Builder().build() }
}
