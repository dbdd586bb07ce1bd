/*
 * Stores and reads objects as JSON strings in SharedPreferences using MoshiProvider.moshi
 * adapters, turning parse and serialization errors into null.
 */
package io.galmefen.vpnclient.sdk

import android.content.SharedPreferences
import java.lang.reflect.Type
import kotlin.reflect.KClass

internal inline fun SharedPreferences.edit(f: (SharedPreferences.Editor) -> Unit) {
    val edit = this.edit()
    f(edit)
    // apply saves asynchronously, so changes are visible in memory at once but may not be on disk
    // yet.
    edit.apply()
}


internal inline fun <reified T : Any> SharedPreferences.getOrNull(key: String): T? {
    return runCatching {
        getOrNullByClass(key, T::class)
    }.getOrNull()
}

internal fun <T : Any> SharedPreferences.getOrNullByClass(key: String, kc: KClass<T>): T? {
    // javaObjectType gives the boxed class for primitives, for example Integer instead of int.
    return getOrNullByType<T>(key, kc.javaObjectType)
}

internal fun <T> SharedPreferences.getOrNullByType(key: String, type: Type): T? {
    return runCatching {
        getString(key, null)?.let { json ->
            MoshiProvider.moshi.adapter<T>(type).fromJson(json)
        }
    }.getOrNull()
}


internal inline fun <reified T : Any> SharedPreferences.Editor.putValue(
    key: String,
    obj: T?,
): SharedPreferences.Editor {
    return this.putValueByClass(key, obj, T::class)
}

internal fun <T> SharedPreferences.Editor.putValueByClass(
    key: String,
    obj: T?,
    kc: KClass<*>,
): SharedPreferences.Editor {
    return this.putValueByType(key, obj, kc.javaObjectType)
}

internal fun <T> SharedPreferences.Editor.putValueByType(
    key: String,
    obj: T?,
    type: Type,
): SharedPreferences.Editor {
    val json: String? = obj?.let {
        runCatching {
            MoshiProvider.moshi.adapter<T>(type).toJson(it)
        }.getOrNull()
    }
    // A null object or a failed serialization writes null, which SharedPreferences treats as
    // removing the key.
    return putString(key, json)
}
