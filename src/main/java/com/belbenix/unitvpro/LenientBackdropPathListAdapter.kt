/*
 * Gson type adapter for a field that may arrive as a single string, null or an array; reading
 * yields either a non-empty list of strings or null. Writing emits an array or null, so a value
 * read from a plain string is written back as a one-element array.
 */
package com.belbenix.unitvpro

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter

/**
 * Aceita JSON como string, null ou array de strings.
 * Outros tipos (objetos, números) são ignorados sem quebrar o parse.
 */
internal class LenientBackdropPathListAdapter : TypeAdapter<List<String>?>() {

    override fun write(out: JsonWriter, value: List<String>?) {
        if (value == null) {
            out.nullValue()
            return
        }
        out.beginArray()
        for (s in value) {
            out.value(s)
        }
        out.endArray()
    }

    override fun read(reader: JsonReader): List<String>? {
        return when (reader.peek()) {
            JsonToken.STRING -> {
                val s = reader.nextString()
                // A blank string counts as absent.
                if (s.isNullOrBlank()) null else listOf(s)
            }
            JsonToken.NULL -> {
                reader.nextNull()
                null
            }
            JsonToken.BEGIN_ARRAY -> {
                val list = ArrayList<String>()
                reader.beginArray()
                // Inside an array, strings are kept, nulls are dropped, and numbers, objects or
                // nested arrays are skipped; ["a", 3, null, "b"] reads as ["a", "b"].
                while (reader.hasNext()) {
                    when (reader.peek()) {
                        JsonToken.STRING -> list.add(reader.nextString())
                        JsonToken.NULL -> reader.nextNull()
                        else -> reader.skipValue()
                    }
                }
                reader.endArray()
                // An array with no strings left becomes null, so callers never receive an empty
                // list.
                list.ifEmpty { null }
            }
            else -> {
                // skipValue consumes the whole unexpected value, which keeps the reader aligned
                // for the next field.
                reader.skipValue()
                null
            }
        }
    }
}
