package io.galmefen.vpnclient.sdk

import org.json.JSONObject

/**
 * Reads the bytes socket.io hands over as a binary attachment.
 */
object JsonBytes {
    fun read(json: JSONObject, key: String): ByteArray? = json.opt(key) as? ByteArray
}
