/*
 * Lets Gson read primitive double values from JSON null, numeric strings or plain numbers. create
 * returns the wrapper only for the primitive double type, and null otherwise so other factories
 * apply. The wrapper peeks each token: null is consumed and yields null, strings are trimmed and
 * parsed, and anything else and every write go to Gson's next adapter.
 */
package com.melteno.common.model.event

import com.google.gson.Gson
import com.google.gson.TypeAdapter
import com.google.gson.TypeAdapterFactory
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter

class DoubleTypeAdapterFactory : TypeAdapterFactory {
    override fun <T> create(gson: Gson, type: TypeToken<T>): TypeAdapter<T>? {
        if (type.rawType == Double::class.javaPrimitiveType) {
            // getDelegateAdapter skips this factory, so reading never recurses back into it.
            val delegate = gson.getDelegateAdapter(this, type) as TypeAdapter<Double>
            return DoubleTypeAdapter(delegate) as TypeAdapter<T>
        }
        return null
    }

    private inner class DoubleTypeAdapter(
        private val delegate: TypeAdapter<Double>
    ) : TypeAdapter<Double>() {
        override fun write(out: JsonWriter, value: Double?) {
            delegate.write(out, value)
        }

        override fun read(reader: JsonReader): Double? {
            val token = reader.peek()
            if (token == JsonToken.NULL) {
                reader.nextNull()
                return null
            }

            // Numbers sent as strings are trimmed; an empty string reads as null
            if (reader.peek() == JsonToken.STRING) {
                val str = reader.nextString().trim()
                return if (str.isEmpty()) null else parseDouble(str)
            }
            return delegate.read(reader)
        }

        private fun parseDouble(value: String): Double? {
            if (value.isBlank()) return null
            // A non-numeric string such as "abc" throws NumberFormatException.
            return value.toDouble()
        }
    }
}
