/*
 * Converts ConnectionSettings to and from a JSON object with the keys notificationSettings and
 * country. fromJson reads the object in one pass and hands each value to the NotificationSettings
 * adapter or the String adapter. toJson writes both keys in that fixed order. Both adapters come
 * from the supplied Moshi at construction and are reused on every call.
 */
package io.galmefen.vpnclient.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

/** ConnectionSettingsJsonAdapter - GENERATED */
public class ConnectionSettingsJsonAdapter(moshi: Moshi) : JsonAdapter<ConnectionSettings>() {
  /**
   * The position in this list is the index selectName returns, so the when branches 0 and 1 depend
   * on this order.
   */
  private val options: JsonReader.Options =
      JsonReader.Options.of("notificationSettings", "country")

  private val notificationSettingsAdapter: JsonAdapter<NotificationSettings> =
      moshi.adapter(NotificationSettings::class.java, emptySet(),
      "notificationSettings")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "country")

  public override fun toString(): String {
    // The capacity of 40 is exactly the result length: 21 characters for the prefix, 18 for the
    // class name and 1 for the closing parenthesis.
    val sb = java.lang.StringBuilder(40)
    sb.append("GeneratedJsonAdapter(").append("ConnectionSettings").append(')')
    return sb.toString()
  }

  public override fun fromJson(reader: JsonReader): ConnectionSettings {
    // These locals stay null until their key is read, so the constructor call can tell a missing
    // key from a present one.
    var notificationSettings: NotificationSettings? = null
    var country: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // Keys may arrive in any order. A repeated key overwrites the earlier value, and an explicit
      // JSON null throws instead of being stored.
      when (reader.selectName(options)) {
        0 -> notificationSettings = notificationSettingsAdapter.fromJson(reader) ?:
            throw Util.unexpectedNull("notificationSettings", "notificationSettings", reader)
        1 -> country = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("country",
            "country", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Any key that never appeared is still null here and throws, so both fields are required; for
    // example, {"country":"x"} fails on notificationSettings.
    return ConnectionSettings(notificationSettings ?: throw
        Util.missingProperty("notificationSettings", "notificationSettings", reader), country ?:
        throw Util.missingProperty("country", "country", reader))
  }

  public override fun toJson(writer: JsonWriter, value_: ConnectionSettings?): Unit {
    // Null input is rejected rather than written as JSON null.
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("notificationSettings")
    notificationSettingsAdapter.toJson(writer, value_.notificationSettings)
    writer.name("country")
    stringAdapter.toJson(writer, value_.country)
    writer.endObject()
  }
}
