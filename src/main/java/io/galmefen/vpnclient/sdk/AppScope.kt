package io.galmefen.vpnclient.sdk

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope

/**
 * The SDK's coroutine scope, on the main dispatcher.
 */
object AppScope {
    private val scope by lazy { MainScope() }

    fun scope(): CoroutineScope = scope
}
