/*
 * Converts ServiceSettings to and from a JSON object with the keys hash, tun, conn, password and
 * username. fromJson reads the object in one pass and maps each known key to its property through
 * options, skipping any other key. It builds the object only if all five keys were present. toJson
 * writes the five keys back in the same order.
 */
package io.galmefen.vpnclient.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

/** ServiceSettingsJsonAdapter - GENERATED */
public class ServiceSettingsJsonAdapter(moshi: Moshi) : JsonAdapter<ServiceSettings>() {
  /**
   * The index in this list picks the when branch in fromJson: 0 is hash, 1 is tun, 2 is conn, 3 is
   * password and 4 is username.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("hash", "tun", "conn", "password",
      "username")

  /**
   * A single adapter is shared by all five properties because each one is a String.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "tunnelingHash")

  public override fun toString(): String {
    // The value 37 is the exact result length: 21 characters for the prefix, 15 for the class name
    // and 1 for the closing parenthesis.
    val sb = java.lang.StringBuilder(37)
    sb.append("GeneratedJsonAdapter(").append("ServiceSettings").append(')')
    return sb.toString()
  }

  public override fun fromJson(reader: JsonReader): ServiceSettings {
    var tunnelingHash: String? = null
    var tunnelingUrl: String? = null
    var connManagerUrl: String? = null
    var password: String? = null
    var username: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // Errors give both the property name and its JSON key; for example, a null under tun
        // reports tunnelingUrl and tun.
        0 -> tunnelingHash = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("tunnelingHash", "hash", reader)
        1 -> tunnelingUrl = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("tunnelingUrl",
            "tun", reader)
        2 -> connManagerUrl = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("connManagerUrl", "conn", reader)
        3 -> password = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("password", "password", reader)
        4 -> username = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("username", "username", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // Both the name and its whole value, including any nested object or array, must be
          // skipped so the reader lands on the next key.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // For example, {"hash":"h","tun":"t","password":"p","username":"u"} leaves connManagerUrl null
    // and throws for conn. All five keys are required, while extra keys are ignored.
    return ServiceSettings(tunnelingHash ?: throw Util.missingProperty("tunnelingHash", "hash",
        reader), tunnelingUrl ?: throw Util.missingProperty("tunnelingUrl", "tun", reader),
        connManagerUrl ?: throw Util.missingProperty("connManagerUrl", "conn", reader), password ?:
        throw Util.missingProperty("password", "password", reader), username ?: throw
        Util.missingProperty("username", "username", reader))
  }

  public override fun toJson(writer: JsonWriter, value_: ServiceSettings?): Unit {
    if (value_ == null) {
      // Null input throws instead of being written as JSON null.
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("hash")
    stringAdapter.toJson(writer, value_.tunnelingHash)
    writer.name("tun")
    stringAdapter.toJson(writer, value_.tunnelingUrl)
    writer.name("conn")
    stringAdapter.toJson(writer, value_.connManagerUrl)
    writer.name("password")
    stringAdapter.toJson(writer, value_.password)
    writer.name("username")
    stringAdapter.toJson(writer, value_.username)
    writer.endObject()
  }
}
