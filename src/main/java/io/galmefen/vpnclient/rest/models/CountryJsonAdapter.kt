/*
 * Reads and writes Country as a JSON object with keys "servers" and "country". Reading loops over
 * the keys once, keeps matches in nullable locals and builds Country only after the object ends;
 * writing emits both keys in that fixed order.
 */
package io.galmefen.vpnclient.rest.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class CountryJsonAdapter(moshi: Moshi) : JsonAdapter<Country>() {
    /**
     * Order sets selectName's result: "servers" is 0, "country" is 1.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("servers", "country")

    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType,
        emptySet(), "activePeers")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
        "country")

    override fun fromJson(reader: JsonReader): Country {
        var activePeers: Int? = null
        var country: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // A later duplicate key overwrites the earlier value; an explicit JSON null fails
                // on this line.
                0 -> activePeers = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("activePeers",
                    "servers", reader)
                1 -> country = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("country",
                    "country", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // Without skipping the value too, the next selectName would read this value as
                    // a key.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // A key absent from the object throws here, e.g. {"country":"X"} fails on activePeers.
        return Country(
                activePeers = activePeers ?: throw Util.missingProperty("activePeers", "servers",
                    reader),
                country = country ?: throw Util.missingProperty("country", "country", reader)
                )
    }

    override fun toJson(writer: JsonWriter, value: Country?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("servers")
        intAdapter.toJson(writer, value.activePeers)
        writer.name("country")
        stringAdapter.toJson(writer, value.country)
        writer.endObject()
    }

    /**
     * 29 is the exact length of "GeneratedJsonAdapter(Country)": 21 + 7 + 1.
     */
    override fun toString(): String = buildString(29) {
        append("GeneratedJsonAdapter(").append("Country").append(')')
    }
}
